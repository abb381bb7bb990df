/*
 * Detects whether something has been shown over the Unity player's activity by snapshotting its
 * visible native view hierarchy and then polling that hierarchy on the main thread. begin builds a
 * baseline Session on the main looper, waiting up to 500 ms when called from another thread, and
 * the session then re-samples every 250 ms, publishing a state code into volatile fields tagged
 * with its generation. getState reads those fields and returns UNKNOWN unless the generation is
 * still requested and the sample is at most 1.5 s old. end withdraws the request and drops the
 * session on the main thread, the only thread that reads or writes session.
 */
package com.norletix.ads;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdPresentationObserver {
    /**
     * State codes shared by all methods; UNKNOWN (0) also marks "no generation requested" in
     * requestedGeneration, which is why begin rejects generation 0.
     */
    private static final int UNKNOWN = 0;
    private static final int COVERED = 1;
    private static final int RETURNED = 2;
    private static final int NOT_PRESENTED = 3;
    private static final long SAMPLE_INTERVAL_MS = 250L;
    private static final long MAX_SAMPLE_AGE_MS = 1_500L;
    private static final long BASELINE_CAPTURE_TIMEOUT_MS = 500L;
    private static final int MAX_VIEWS = 2_048;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Session session;
    private static volatile int requestedGeneration;
    private static volatile int sampledState;
    private static volatile long sampledAt;
    private static volatile int sampledGeneration;
    private AdPresentationObserver() {}

    /**
     * Returns true only when the baseline was captured and the first sample posted while this
     * generation was still requested; on any other outcome it calls end and returns false.
     */
    public static boolean begin(int generation) {
        if (generation == 0) return false;
        requestedGeneration = generation;
        sampledState = UNKNOWN;
        // Decides ownership between the capture runnable and the caller: UNKNOWN is undecided,
        // COVERED means capture installed its session, RETURNED means the caller gave up, so a
        // capture that finishes after the timeout finds RETURNED and installs nothing.
        AtomicInteger result = new AtomicInteger(UNKNOWN);
        CountDownLatch done = new CountDownLatch(1);
        Runnable capture = () -> {
            try {
                // Skips the capture when a newer begin or an end has replaced the generation, or
                // the caller has already abandoned this attempt.
                if (requestedGeneration != generation || result.get() != UNKNOWN)
                    return;
                // Clearing the old session stops its sample loop, because sample returns once
                // session no longer matches its own session.
                session = null;
                Session next = new Session(generation, UnityPlayer.currentActivity);
                // Fails without a focused, shown decor view or any SurfaceView; a hierarchy past
                // the depth or size limit throws and reaches the catch below, which also publishes
                // UNKNOWN.
                if (!next.captureBaseline()) {
                    publish(generation, UNKNOWN);
                    return;
                }
                // If the first sample cannot be posted, result stays UNKNOWN and the check below
                // turns it into a refusal.
                if (!MAIN.post(() -> sample(next)))
                    return;
                synchronized (result) {
                    if (result.get() == UNKNOWN && requestedGeneration == generation) {
                        session = next;
                        result.set(COVERED);
                    }
                }
            } catch (RuntimeException ignored) {
                publish(generation, UNKNOWN);
            } finally {
                done.countDown();
            }
        };
        // Runs inline on the main thread, since awaiting the latch there would block the very
        // looper that must run the capture.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            capture.run();
        } else {
            // Wait briefly for the main thread to capture the baseline hierarchy.
            try {
                // When the wait times out, result is still UNKNOWN and the ownership check below
                // flips it to RETURNED.
                if (MAIN.post(capture))
                    done.await(BASELINE_CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                synchronized (result) {
                    result.set(RETURNED);
                }
            } catch (RuntimeException ignored) {
                synchronized (result) {
                    result.set(RETURNED);
                }
            }
        }
        boolean owner;
        synchronized (result) {
            owner = result.get() == COVERED && requestedGeneration == generation;
            if (!owner)
                result.set(RETURNED);
        }
        // end only acts while this generation is still requested, so a failed begin never clears a
        // newer one.
        if (!owner)
            end(generation);
        return owner;
    }

    public static void end(int generation) {
        if (requestedGeneration != generation)
            return;
        requestedGeneration = UNKNOWN;
        sampledState = UNKNOWN;
        // The session is cleared by a posted task because only the main thread touches it.
        MAIN.post(() -> {
            if (session != null && session.generation == generation)
                session = null;
        });
    }

    /**
     * Example: a sample published at uptime 1000 and read at 2600 is 1600 ms old, more than 1500,
     * so UNKNOWN is returned.
     */
    public static int getState(int generation) {
        if (requestedGeneration != generation || sampledGeneration != generation || SystemClock.uptimeMillis() - sampledAt > MAX_SAMPLE_AGE_MS)
            return UNKNOWN;
        return sampledState;
    }

    /**
     * The generation is written last, so a reader that sees it through the volatile read also sees
     * the state and time written before it.
     */
    private static void publish(int generation, int state) {
        sampledState = state;
        sampledAt = SystemClock.uptimeMillis();
        sampledGeneration = generation;
    }

    /**
     * Keeps sampling until the session is replaced, the generation ends or the activity is
     * destroyed; an exception from inspect, such as a reparented baseline view, resets the
     * stability timer and publishes UNKNOWN.
     */
    private static void sample(Session current) {
        if (session != current || requestedGeneration != current.generation)
            return;
        int state;
        try {
            state = current.inspect();
        } catch (RuntimeException ignored) {
            current.uncoveredSince = 0L;
            state = UNKNOWN;
        }
        publish(current.generation, state);
        // A destroyed activity never comes back, so the loop stops and the session, whose
        // baseline views hold that activity, is released.
        Activity activity = current.activity.get();
        if (activity == null || activity.isDestroyed()) {
            session = null;
            return;
        }
        MAIN.postDelayed(() -> sample(current), SAMPLE_INTERVAL_MS);
    }

    private static final class Session {
        final int generation;
        final WeakReference<Activity> activity;
        /**
         * Identity-based collections compare views by reference, so a view that overrides equals
         * cannot stand in for another.
         */
        final Set<View> baseline = Collections.newSetFromMap(new IdentityHashMap<>());
        final IdentityHashMap<View, Object> baselineParents = new IdentityHashMap<>();
        final IdentityHashMap<View, ViewGeometry> baselineGeometry = new IdentityHashMap<>();
        WeakReference<View> root;
        WeakReference<View> unitySurface;
        boolean sawCoverage;
        long uncoveredSince;
        long lastInspectedAt;

        Session(int generation, Activity activity) {
            this.generation = generation;
            this.activity = new WeakReference<>(activity);
        }

        /**
         * The first SurfaceView met in depth-first order is taken as the Unity surface; without
         * one the baseline counts as failed.
         */
        boolean captureBaseline() {
            Activity current = activity.get();
            if (current == null || current.isFinishing() || current.isDestroyed())
                return false;
            Window window = current.getWindow();
            View decor = window == null ? null : window.getDecorView();
            if (decor == null || !decor.hasWindowFocus() || !decor.isShown())
                return false;
            root = new WeakReference<>(decor);
            captureViews(decor, 0);
            return unitySurface != null && unitySurface.get() != null;
        }

        void captureViews(View view, int depth) {
            // Depth is limited to 64 and size to 2048 views; exceeding either throws rather than
            // returning a partial baseline.
            if (depth > 64 || baseline.size() >= MAX_VIEWS)
                throw new IllegalStateException("Native view hierarchy exceeds observer limit");
            // Hidden or nearly transparent views (alpha at most 0.01) are left out together with
            // their whole subtree.
            if (!view.isShown() || view.getAlpha() <= 0.01f)
                return;
            baseline.add(view);
            baselineParents.put(view, view.getParent());
            baselineGeometry.put(view, new ViewGeometry(view));
            if (unitySurface == null && view instanceof SurfaceView)
                unitySurface = new WeakReference<>(view);
            if (view instanceof ViewGroup group) {
                for (int index = 0; index < group.getChildCount(); index++)
                    captureViews(group.getChildAt(index), depth + 1);
            }
        }

        /**
         * Returns true at the first visible view that is absent from the baseline or whose
         * geometry changed; count is a one-element array so the total is shared across recursion,
         * and visible holds every visible view only when the walk ends with false.
         */
        boolean hasNewVisibleView(View view, int depth, int[] count, Set<View> visible) {
            if (depth > 64 || ++count[0] > MAX_VIEWS)
                throw new IllegalStateException("Native view hierarchy exceeds observer limit");
            if (!view.isShown() || view.getAlpha() <= 0.01f)
                return false;
            visible.add(view);
            if (!baseline.contains(view))
                return true;
            // A baseline view under a different parent is treated as an unreadable change and
            // throws, which sample turns into UNKNOWN.
            if (baselineParents.get(view) != view.getParent())
                throw new IllegalStateException("Native baseline hierarchy changed");
            // The lookup cannot return null, since every baseline view was given a geometry entry
            // when it was captured.
            if (!baselineGeometry.get(view).matches(view))
                return true;
            if (!(view instanceof ViewGroup group))
                return false;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (hasNewVisibleView(group.getChildAt(index), depth + 1, count, visible))
                    return true;
            }
            return false;
        }

        int inspect() {
            long now = SystemClock.uptimeMillis();
            // A gap of more than 1.5 s since the last inspection restarts the stability window, so
            // stale progress is not counted.
            if (now - lastInspectedAt > MAX_SAMPLE_AGE_MS)
                uncoveredSince = 0L;
            lastInspectedAt = now;
            Activity current = activity.get();
            View decor = root.get();
            View surface = unitySurface.get();
            if (current == null || current != UnityPlayer.currentActivity
                    || current.isFinishing() || current.isDestroyed()
                    || decor == null || surface == null) {
                uncoveredSince = 0L;
                return UNKNOWN;
            }
            Window window = current.getWindow();
            if (window == null || window.getDecorView() != decor) {
                uncoveredSince = 0L;
                return UNKNOWN;
            }
            Set<View> currentViews = Collections.newSetFromMap(new IdentityHashMap<>());
            if (!decor.hasWindowFocus() || !decor.isShown() || !surface.isShown()
                    || hasNewVisibleView(decor, 0, new int[]{0}, currentViews)) {
                sawCoverage = true;
                uncoveredSince = 0L;
                return COVERED;
            }
            // With no new view, visible views are a subset of the baseline; a smaller count means
            // a baseline view was hidden, which gives no clear answer.
            if (currentViews.size() != baseline.size()) {
                uncoveredSince = 0L;
                return UNKNOWN;
            }
            // The hierarchy must stay unchanged for two seconds before it counts as uncovered.
            if (uncoveredSince == 0L)
                uncoveredSince = now;
            // Example: stable since 10000, an inspection at 11750 is only 1750 ms in and returns
            // UNKNOWN, while one at 12000 returns a final state.
            if (now - uncoveredSince < 2_000L)
                return UNKNOWN;
            // RETURNED means coverage was seen earlier in this session; NOT_PRESENTED means
            // nothing ever covered the view.
            return sawCoverage ? RETURNED : NOT_PRESENTED;
        }
    }

    /**
     * Snapshot of a view's position, stacking and transform; any difference, compared exactly,
     * counts as a change, and the matrix is copied so later changes to the view do not alter the
     * snapshot.
     */
    private static final class ViewGeometry {
        final int left;
        final int top;
        final int right;
        final int bottom;
        final int scrollX;
        final int scrollY;
        final int siblingIndex;
        final int[] screenLocation = new int[2];
        final float alpha;
        final float z;
        final Matrix matrix;
        final Rect clip;

        ViewGeometry(View view) {
            left = view.getLeft();
            top = view.getTop();
            right = view.getRight();
            bottom = view.getBottom();
            scrollX = view.getScrollX();
            scrollY = view.getScrollY();
            siblingIndex = siblingIndex(view);
            view.getLocationOnScreen(screenLocation);
            alpha = view.getAlpha();
            z = view.getZ();
            matrix = new Matrix(view.getMatrix());
            clip = view.getClipBounds();
        }

        boolean matches(View view) {
            int[] currentLocation = new int[2];
            view.getLocationOnScreen(currentLocation);
            return left == view.getLeft() && top == view.getTop()
                    && right == view.getRight() && bottom == view.getBottom()
                    && scrollX == view.getScrollX() && scrollY == view.getScrollY()
                    && siblingIndex == siblingIndex(view)
                    && screenLocation[0] == currentLocation[0]
                    && screenLocation[1] == currentLocation[1]
                    && alpha == view.getAlpha() && z == view.getZ()
                    && matrix.equals(view.getMatrix())
                    && Objects.equals(clip, view.getClipBounds());
        }

        /**
         * Gives -1 for a view whose parent is not a ViewGroup, such as the decor view at the top.
         */
        private static int siblingIndex(View view) {
            return view.getParent() instanceof ViewGroup group
                    ? group.indexOfChild(view)
                    : -1;
        }
    }
}
