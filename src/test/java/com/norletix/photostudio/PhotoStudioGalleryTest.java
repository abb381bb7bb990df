/*
 * Checks PhotoStudioGallery.savePhoto against Robolectric's content resolver and media scanner
 * shadows. Each save goes through UnityExample.saveAndAwaitReport, which returns the first message
 * logged under the Unity tag after the call, as gameObject.method: message. From Android 10 the
 * photo goes to a media store row whose output stream the test registers beforehand; below that,
 * it lands in the public Pictures folder and is scanned.
 */
package com.norletix.photostudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.norletix.example.UnityExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoStudioGalleryTest {
    /**
     * Arbitrary file content, compared byte for byte with what the save writes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /** The media store rows that a test's first and second saves insert. */
    private static final Uri ROW = Uri.parse("content://media/external/images/media/1");
    private static final Uri SECOND_ROW = Uri.parse("content://media/external/images/media/2");
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * The shadow records inserts and deletes and lets a test attach streams to row URIs before
     * they are inserted.
     */
    private final ShadowContentResolver resolver = shadowOf(activity.getContentResolver());

    /**
     * Writes the bytes to a temporary file deleted when the JVM exits and returns its path, the
     * form savePhoto takes.
     */
    private static String photo() throws Exception {
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), PNG);
        return file.getPath();
    }

    private String save(String path) throws Exception {
        return UnityExample.saveAndAwaitReport(activity, path, "shot.png", "Studio");
    }

    @Test
    public void savesThePhotoIntoThePicturesAlbumAndTellsTheGame() throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Bytes written to the first inserted row collect in image, so the copied content can be
        // checked.
        resolver.registerOutputStream(ROW, image);
        assertEquals("Studio.OnNativeSaveCompleted: saved|" + ROW, save(photo()));
        assertArrayEquals(PNG, image.toByteArray());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("shot.png", row.get(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", row.get(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Driving School Simulator EVO", row.get(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void aMissingPhotoIsAnErrorAndARefusedStoreIsDenied() throws Exception {
        resolver.registerOutputStream(ROW, new ByteArrayOutputStream());
        assertEquals("Studio.OnNativeSaveCompleted: error", save("/no/such/photo.png"));
        // The failed copy removes the row it had inserted.
        assertTrue(resolver.getDeletedUris().contains(ROW));
        // The second save's row refuses its stream with a SecurityException, which the reply
        // reports as denied rather than error.
        resolver.registerOutputStreamSupplier(SECOND_ROW, () -> {
            throw new SecurityException("no access");
        });
        assertEquals("Studio.OnNativeSaveCompleted: denied", save(photo()));
    }

    @Test
    public void belowAndroid10ThePhotoLandsInTheAlbumFolderAndIsScanned() throws Exception {
        // Forces SDK_INT to 28 so savePhoto takes its pre-Android 10 branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Driving School Simulator EVO/shot.png");
        PhotoStudioGallery.savePhoto(activity, photo(), "shot.png", "Studio");
        // The scan is recorded after savePhoto returns, so this polls every 10 ms, up to 1000
        // times.
        for (int wait = 0; wait < 1000 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); wait++)
            Thread.sleep(10);
        assertEquals(saved.getAbsolutePath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
    }
}
