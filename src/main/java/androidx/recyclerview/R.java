package androidx.recyclerview;

/**
 * RecyclerView resources.
 */
public final class R {

    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 0x7f0400ed;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0400ee;
        public static int fastScrollHorizontalTrackDrawable = 0x7f0400ef;
        public static int fastScrollVerticalThumbDrawable = 0x7f0400f0;
        public static int fastScrollVerticalTrackDrawable = 0x7f0400f1;
        public static int layoutManager = 0x7f04013b;
        public static int recyclerViewStyle = 0x7f0401f8;
        public static int reverseLayout = 0x7f040202;
        public static int spanCount = 0x7f04022a;
        public static int stackFromEnd = 0x7f040235;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f070099;
        public static int fastscroll_margin = 0x7f07009a;
        public static int fastscroll_minimum_range = 0x7f07009b;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700de;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f0700df;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f0700e0;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0a016d;

        private id() {
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000a;
        public static int RecyclerView_stackFromEnd = 0x0000000b;

        public static int[] RecyclerView = {
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                0x7f0400ed,
                0x7f0400ee,
                0x7f0400ef,
                0x7f0400f0,
                0x7f0400f1,
                0x7f04013b,
                0x7f040202,
                0x7f04022a,
                0x7f040235
        };

        private styleable() {
        }
    }
}
