/*
 * Copies a PNG from a local path into a shared Pictures album on a background thread, then reports
 * the outcome to a Unity object through OnNativeSaveCompleted. On Android Q and later it inserts a
 * hidden MediaStore row, streams the file into it and then publishes the row. Older versions write
 * a file under the public Pictures folder and run the media scanner. Both branches use copy for
 * the bytes and report for the status, which is "saved|" plus a URI or path, "denied", or "error".
 */
package com.norletix.photostudio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves Photo Studio output into the system gallery.
 */
public final class PhotoStudioGallery {

    private static final String ALBUM = "Driving School Simulator EVO";

    /**
     * Returns at once, and the result arrives only through the Unity callback; displayName becomes
     * the gallery file name on both branches.
     */
    public static void savePhoto(final Activity activity, final String sourcePath,
                                 final String displayName, final String gameObject) {
        new Thread(() -> {
            final ContentResolver resolver = activity.getContentResolver();
            Uri uri = null;
            File legacyFile = null;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/" + ALBUM);
                    // The pending flag keeps the entry out of view while bytes are still being
                    // written, and it is cleared once the copy succeeds.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);

                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("Could not create gallery entry");
                    }
                    try (OutputStream output = resolver.openOutputStream(uri)) {
                        copy(sourcePath, output);
                    }

                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    // Publishing must change exactly one row, or the save is treated as failed and
                    // the row is removed in the catch block.
                    if (resolver.update(uri, values, null, null) != 1) {
                        throw new IOException("Could not publish gallery entry");
                    }

                    report(activity, gameObject, "saved|" + uri);
                } else {
                    final File directory = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), ALBUM);
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("Could not create photo folder");
                    }

                    legacyFile = new File(directory, displayName);
                    try (OutputStream output = new FileOutputStream(legacyFile)) {
                        copy(sourcePath, output);
                    }

                    // Success is reported from the scan callback rather than right after the copy,
                    // so a null scanned URI still reports "error" even though the file was
                    // written.
                    MediaScannerConnection.scanFile(activity,
                            new String[]{ legacyFile.getAbsolutePath() },
                            new String[]{ "image/png" },
                            (path, scannedUri) -> report(activity, gameObject,
                                    scannedUri == null ? "error" : "saved|" + path));
                }
            } catch (final Exception e) {
                // Removes a partly written row or file so that a failure leaves no broken gallery
                // entry.
                if (uri != null) {
                    try {
                        resolver.delete(uri, null, null);
                    } catch (final Exception ignored) {
                    }
                }
                if (legacyFile != null) {
                    legacyFile.delete();
                }
                Log.e("PhotoStudio", "Failed to save photo", e);
                // A SecurityException, such as missing storage access, is reported as "denied" so
                // Unity can tell it apart from other errors.
                report(activity, gameObject, e instanceof SecurityException ? "denied" : "error");
            }
        }, "PhotoStudioSave").start();
    }

    private static void copy(final String sourcePath, final OutputStream output)
            throws IOException {
        // openOutputStream may return null, which would otherwise only fail later inside the write
        // loop.
        if (output == null) {
            throw new IOException("Could not open gallery image");
        }

        try (FileInputStream input = new FileInputStream(sourcePath)) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }

    private static void report(final Activity activity, final String gameObject, final String status) {
        // UnitySendMessage is posted to the UI thread because the save and scan callbacks run on
        // other threads.
        activity.runOnUiThread(() -> UnityPlayer.UnitySendMessage(
                gameObject, "OnNativeSaveCompleted", status));
    }
}
