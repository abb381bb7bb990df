package io.bidmachine.rendering;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int bm_bottom_sheet_slide_in = 2130771982;
        public static int bm_bottom_sheet_slide_out = 2130771983;

        private anim() {
        }
    }

    public static final class color {
        public static int bm_privacy_button_bg_color = 2131099704;
        public static int bm_privacy_button_icon_color = 2131099705;
        public static int bm_privacy_button_ripple_color = 2131099706;
        public static int bm_privacy_button_text_color = 2131099707;
        public static int bm_privacy_footer_text_color = 2131099708;
        public static int bm_privacy_footer_title_color = 2131099709;
        public static int bm_privacy_icon_ripple_color = 2131099710;
        public static int bm_privacy_sheet_bg_color = 2131099711;
        public static int bm_privacy_subtitle_color = 2131099712;
        public static int bm_privacy_title_color = 2131099713;

        private color() {
        }
    }

    public static final class dimen {
        public static int bm_bottom_sheet_round_radius = 2131165270;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bm_bg_privacy_button = 2131230868;
        public static int bm_bg_privacy_divider = 2131230869;
        public static int bm_bg_privacy_divider_small = 2131230870;
        public static int bm_bg_privacy_sheet = 2131230871;
        public static int bm_bg_ripple_circle = 2131230872;
        public static int bm_ic_close = 2131230873;

        private drawable() {
        }
    }

    public static final class id {
        public static int bmPrivacySheetActionButtonsContainer = 2131361914;
        public static int bmPrivacySheetClose = 2131361915;
        public static int bmPrivacySheetFooterContainer = 2131361916;
        public static int bmPrivacySheetFooterText = 2131361917;
        public static int bmPrivacySheetFooterTitle = 2131361918;
        public static int bmPrivacySheetSubtitle = 2131361919;
        public static int bmPrivacySheetTitle = 2131361920;

        private id() {
        }
    }

    public static final class integer {
        public static int bm_bottom_sheet_slide_duration = 2131427330;

        private integer() {
        }
    }

    public static final class layout {
        public static int bm_privacy_sheet = 2131558441;

        private layout() {
        }
    }

    public static final class style {
        public static int Bm_Animation_BottomSheetDialog = 2131951781;
        public static int Bm_BottomSheetDialog = 2131951782;

        private style() {
        }
    }
}
