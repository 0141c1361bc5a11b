/*
 * Drives the Camera screen through a photo taken by an outside camera app and its upload, then
 * through a server failure and a storage failure. A resolve entry lets the image-capture intent
 * reach an activity, and MediaStoreProvider answers the media store call. The test writes the
 * photo file itself before handing back the result. It then checks that the screen shows the photo
 * and that the server received the same bytes.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class CameraTest extends DiaryAppTest {

    // the device's media store, which scans the photo's file before the camera app is started
    public static class MediaStoreProvider extends ContentProvider {
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // The answer is a file Uri built from the given path, stored under
            // Intent.EXTRA_STREAM.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoFromCameraAppIsShownAndUploaded() throws Exception {
        register("amy", "pw");
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Shoot";
        // Without this entry, Robolectric's package manager has no activity for
        // ACTION_IMAGE_CAPTURE.
        shadowOf(App.context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Camera camera = start(Camera.class);
        Intent shoot = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The photo goes to the file the screen named in EXTRA_OUTPUT, where a camera app would
        // write it.
        File photo = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), jpeg);
        // The result has no data Intent, so Camera has to read the photo from the file it chose.
        shadowOf(camera).receiveResult(shoot, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) camera.findViewById(R.id.imageView1)).getDrawable());

        click(camera, "上传");
        // The server keeps the photo's file name and stores its bytes unchanged.
        assertArrayEquals(jpeg, Files.readAllBytes(server.uploadDir().resolve(photo.getName())));
    }

    @Test
    public void cameraWithoutServerOrStorageDoesNotCrash() throws Exception {
        register("amy", "pw");
        Camera camera = start(Camera.class);
        // The server stops after the screen has started, so setup succeeds and only the upload
        // fails.
        server.stop();
        click(camera, "上传");
        assertEquals("Response from server: null", ShadowLog.getLogsForTag("Server").get(0).msg);

        File cache = App.context.getExternalCacheDir();
        // File.delete does not remove a directory that still holds files, so its contents go
        // first.
        for (File f : cache.listFiles()) {
            f.delete();
        }
        cache.delete();
        cache.createNewFile(); // storage that takes no file
        // With no usable cache directory, the screen finishes during setup and reports the storage
        // problem.
        assertTrue(start(Camera.class).isFinishing());
        assertEquals("Please check SD card! Image shot is impossible!", toast());
    }
}
