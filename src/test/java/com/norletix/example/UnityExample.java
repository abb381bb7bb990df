package com.norletix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.norletix.ads.AdPresentationObserver;
import com.norletix.photostudio.PhotoStudioGallery;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part: shows the game's surface, then makes the calls that the game's C# scripts
 * make, from a thread of their own. Not a test; run it with the command in README.md.
 * -Dphotos takes the PNG paths to save, separated by commas.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private static final int GENERATION = 7;
    private static final String[] STATES = {"unknown", "covered", "returned", "not presented"};

    @Test
    public void run() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout content = showGame(controller);
        Activity activity = controller.get();

        System.out.println("begin(" + GENERATION + ") owner: "
                + fromUnity(() -> AdPresentationObserver.begin(GENERATION)));
        View ad = new View(activity);
        long start = SystemClock.uptimeMillis();
        for (int step = 1; step <= 24; step++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            if (step == 4) {
                content.addView(ad);
                System.out.println("stand-in ad shown");
            } else if (step == 10) {
                content.removeView(ad);
                System.out.println("stand-in ad gone");
            }
            int state = fromUnity(() -> AdPresentationObserver.getState(GENERATION));
            System.out.println("t=" + (SystemClock.uptimeMillis() - start) + "ms state " + state + " (" + STATES[state] + ")");
        }
        fromUnity(() -> { AdPresentationObserver.end(GENERATION); return null; });
        System.out.println("after end: state " + fromUnity(() -> AdPresentationObserver.getState(GENERATION)));

        String photos = System.getProperty("photos", "");
        for (String path : photos.isEmpty() ? new String[0] : photos.split(","))
            System.out.println(path + " -> " + saveAndAwaitReport(activity, path, new File(path).getName(), "PhotoStudio"));
    }

    /** Saves a photo as the game does and returns what the game object receives, idling the main thread until it comes. */
    public static String saveAndAwaitReport(Activity activity, String path, String displayName, String gameObject)
            throws InterruptedException {
        int before = ShadowLog.getLogsForTag("Unity").size();
        PhotoStudioGallery.savePhoto(activity, path, displayName, gameObject);
        for (int wait = 0; wait < 1000 && ShadowLog.getLogsForTag("Unity").size() == before; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowLog.getLogsForTag("Unity").get(before).msg;
    }

    /** Gives the activity a content that holds the game's surface, focuses it and makes it Unity's current one. */
    public static FrameLayout showGame(ActivityController<Activity> controller) {
        Activity activity = controller.get();
        FrameLayout content = new FrameLayout(activity);
        content.addView(new SurfaceView(activity));
        activity.setContentView(content);
        controller.windowFocusChanged(true);
        UnityPlayer.currentActivity = activity;
        return content;
    }

    /** Runs a call on a thread other than Android's main one, as Unity does, idling the main looper meanwhile. */
    public static <T> T fromUnity(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "UnityMain").start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return task.get();
    }
}
