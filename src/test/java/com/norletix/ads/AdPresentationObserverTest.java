/*
 * Tests AdPresentationObserver on a Robolectric activity whose content holds the game's surface,
 * calling begin from a separate thread through fromUnity. Each test shows the game, begins a
 * generation, then advances the main looper with stateAfter; states 0 to 3 read as unknown,
 * covered, returned and not presented, as UnityExample names them.
 */
package com.norletix.ads;

import static com.norletix.example.UnityExample.fromUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.norletix.example.UnityExample;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdPresentationObserverTest {
    private ActivityController<Activity> controller;
    private FrameLayout content;
    /**
     * Last generation passed to begin, so stateAfter reads it and the cleanup in end releases it
     * after each test.
     */
    private int generation;

    private void showGame() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        content = UnityExample.showGame(controller);
    }

    private boolean begin(int generation) throws Exception {
        this.generation = generation;
        return fromUnity(() -> AdPresentationObserver.begin(generation));
    }

    /**
     * Advances the main looper's clock by ms, running each task due in that span, then reads the
     * state on the test thread.
     */
    private int stateAfter(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return AdPresentationObserver.getState(generation);
    }

    @After
    public void end() {
        AdPresentationObserver.end(generation);
        // Cleared so the static activity from one test does not reach the next.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void adCoversTheSurfaceThenTheGameReturns() throws Exception {
        showGame();
        assertTrue(begin(1));
        View ad = new View(content.getContext());
        content.addView(ad);
        assertEquals(1, stateAfter(500));
        content.removeView(ad);
        // Trace: covered at 500 ms, unknown 1750 ms after the ad goes, then returned 500 ms later.
        assertEquals(0, stateAfter(1750));
        assertEquals(2, stateAfter(500));
        AdPresentationObserver.end(1);
        assertEquals(0, AdPresentationObserver.getState(1));
    }

    @Test
    public void neverCoveredIsNotPresentedLostFocusIsCoveredAndOtherGenerationsUnknown() throws Exception {
        showGame();
        assertTrue(begin(2));
        assertEquals(0, stateAfter(1750));
        // Never covered: unknown for 1750 ms after begin, not presented 500 ms later.
        assertEquals(3, stateAfter(500));
        controller.windowFocusChanged(false);
        assertEquals(1, stateAfter(250));
        assertEquals(0, AdPresentationObserver.getState(3));
    }

    @Test
    public void beginNeedsAGenerationAnActivityAndASurface() throws Exception {
        showGame();
        assertFalse(begin(0));
        UnityPlayer.currentActivity = null;
        // With no current activity, begin fails even for a valid generation.
        assertFalse(begin(3));
        showGame();
        // With the surface view removed, begin returns false.
        content.removeAllViews();
        assertFalse(begin(4));
    }

    @Test
    public void aBaselineViewHiddenMeanwhileIsUnknown() throws Exception {
        showGame();
        View hud = new View(content.getContext());
        content.addView(hud);
        assertTrue(begin(5));
        hud.setVisibility(View.GONE);
        // Hiding a view that was present at begin leaves the state unknown even after 3000 ms.
        assertEquals(0, stateAfter(3000));
    }

    @Test
    public void aDestroyedGameStopsTheSamplingWithoutEnd() throws Exception {
        showGame();
        assertTrue(begin(6));
        controller.pause().stop().destroy();
        assertEquals(0, stateAfter(250));
        // A zero next-task time shows that no sampling task is still queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
