/*
 * Covers PreviewActivity from the grid tap that opens it through the set-wallpaper flow: the
 * thumbnail shown at once and the full image when it loads, a file saved earlier read instead of
 * the server, the retry and out-of-memory snackbars, and the storage permission, save, media scan
 * and server count. open() keeps the controller so tests can pause, resume and destroy the
 * activity, and records it as ServerTest's activity so waitFor draws it.
 */
package com.x0.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest extends ServerTest {

    private static final String LOAD_FAILED = "Failed to load the wallpaper";
    private static final String DOWNLOAD_COMPLETE = "Download complete";

    private static final String PERMISSION_NEEDED = "Saving the wallpaper needs the storage permission";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<PreviewActivity> controller;
    private PreviewActivity preview;
    private ImageView fullImage;

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        preview = controller.get();
        activity = preview;
        fullImage = (ImageView) preview.findViewById(R.id.full_image);
    }

    private void open(String name) {
        open(new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("imageName", name));
    }

    private static File savedFile(String name) {
        // Where a saved wallpaper is expected: a folder named after the package in the public
        // external storage directory.
        return new File(Environment.getExternalStoragePublicDirectory("com.x0.wallpapers"), name);
    }

    private int shownColor() {
        // Pixel (0, 0) tells the wallpapers apart and is compared against color() from the
        // server's files.
        return ((BitmapDrawable) fullImage.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private void grantStorage() {
        // Granting on the application's shadow makes the activity's later permission checks pass.
        shadowOf(preview.getApplication()).grantPermissions(STORAGE);
    }

    @Test
    public void tappedThumbnailOpensItsPreview() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.content);
        // More than one child because the test taps the second cell, whose thumbnail must have
        // loaded before the tap hands it over.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 1);
        ImageView cell = (ImageView) grid.getChildAt(1).findViewById(R.id.thumbnail);
        waitFor(() -> cell.getDrawable() != null);

        // Position 1 is blue.jpg, the second name in the Recent order.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("blue.jpg", intent.getStringExtra("imageName"));
        Bitmap thumbnail = ((CustomApplication) activity.getApplication()).getBitmap();
        assertNotNull(thumbnail);

        open(intent);
        ImageView previewImage = (ImageView) preview.findViewById(R.id.preview_image);
        // The preview shows the very bitmap object the grid put in CustomApplication, not a copy
        // or a reload.
        assertSame(thumbnail, ((BitmapDrawable) previewImage.getDrawable()).getBitmap());
        View scroll = preview.findViewById(R.id.scroll);
        assertEquals(View.GONE, scroll.getVisibility());

        waitFor(() -> fullImage.getDrawable() != null && scroll.getScrollX() > 0);
        assertEquals(View.VISIBLE, scroll.getVisibility());
        assertEquals(color("blue.jpg"), shownColor());
        // The scroll is centred on the image: a 1200-pixel image in a 480-pixel view gives scrollX
        // (1200 − 480) / 2 = 360.
        assertEquals((fullImage.getWidth() - scroll.getWidth()) / 2, scroll.getScrollX());
    }

    @Test
    public void savedFileIsShownAndSetWithoutRequestOrRewrite() throws Exception {
        File saved = savedFile("green.jpg");
        saved.getParentFile().mkdirs();
        byte[] red = Files.readAllBytes(new File("stubs/server/data/red.jpg").toPath());
        // Red bytes under green's name, with the server stopped, so showing red proves the file
        // was read and no request was made.
        Files.write(saved.toPath(), red);
        server.stop();

        open("green.jpg");
        assertNotNull(fullImage.getDrawable());
        assertEquals(color("red.jpg"), shownColor());

        grantStorage();
        preview.findViewById(R.id.action_button).performClick();
        waitFor(() -> DOWNLOAD_COMPLETE.equals(snackbarText()));
        // Unchanged bytes show that setting the wallpaper did not download and rewrite the file.
        assertArrayEquals(red, Files.readAllBytes(saved.toPath()));
        assertNotNull(shadowOf(WallpaperManager.getInstance(preview)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void failedLoadRetries() throws Exception {
        // Stopped before opening so the first load fails and the retry snackbar appears.
        server.stop();
        open("blue.jpg");
        waitFor(() -> LOAD_FAILED.equals(snackbarText()));

        startServer();
        tapSnackbarAction(LOAD_FAILED);
        waitFor(() -> fullImage.getDrawable() != null);
        assertEquals(color("blue.jpg"), shownColor());
    }

    /** Decodes nothing, as a device out of memory. */
    @Implements(BitmapFactory.class)
    public static class OutOfMemoryBitmapFactory {
        @Implementation
        protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
            // Every decodeByteArray call fails; the test expects the out-of-memory snackbar when
            // blue.jpg loads, so the full image is decoded through this method.
            throw new OutOfMemoryError();
        }
    }

    @Test
    @Config(shadows = OutOfMemoryBitmapFactory.class)
    public void outOfMemoryHasItsOwnMessage() throws Exception {
        open("blue.jpg");
        waitFor(() -> "Not enough memory to show the wallpaper".equals(snackbarText()));
    }

    /** Answers the permission request as a device's dialog does, pausing the activity meanwhile. */
    private void answerPermissionRequest(int result) {
        // Robolectric records the permission request as an activity started for result, whose
        // intent names the permissions asked for.
        Intent request = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertArrayEquals(STORAGE, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The system dialog covers the activity, so it is paused while the answer is delivered and
        // resumed after, in the order a device gives.
        controller.pause();
        // RESULT_OK with the names and grant results in the extras is how the system's request
        // activity answers; Activity turns it into an onRequestPermissionsResult call.
        shadowOf(preview).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        controller.resume();
    }

    @Test
    public void setWallpaperAsksPermissionThenSavesAndSets() throws Exception {
        long threads = volleyThreads();
        open("green.jpg");
        waitFor(() -> fullImage.getDrawable() != null);

        // With a rationale to give, the snackbar explains and its Retry asks.
        shadowOf(preview.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        preview.findViewById(R.id.action_button).performClick();
        assertNull(shadowOf(preview).getNextStartedActivityForResult());
        tapSnackbarAction(PERMISSION_NEEDED);
        waitFor(() -> snackbarText() == null);
        // The first answer is a denial; the rationale flag is still set, so the explaining
        // snackbar comes back for a second Retry.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        tapSnackbarAction(PERMISSION_NEEDED);
        waitFor(() -> snackbarText() == null);
        // Granted in the shadow before the granted answer arrives, so any permission check the
        // activity makes afterwards sees it too.
        grantStorage();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);

        waitFor(() -> DOWNLOAD_COMPLETE.equals(snackbarText()));
        // The latest dialog is the progress dialog shown while the wallpaper is saved and set.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting the wallpaper…", shadowOf(dialog).getMessage());
        File saved = savedFile("green.jpg");
        assertEquals(color("green.jpg"), BitmapFactory.decodeFile(saved.getPath()).getPixel(0, 0));
        // Robolectric's media scanner shadow records each path it was asked to scan; the saved
        // file must be among them.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertNotNull(shadowOf(WallpaperManager.getInstance(preview)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The server counts the set, which puts the wallpaper first in the popular list.
        waitFor(() -> {
            try {
                // get() goes through the same proxy settings as the app, so the host name only
                // labels the request; type 8 is the server's most-set-first order.
                return get("http://media.example/images/list.json?type=8&id=0").startsWith("[{\"image_url\":\"green.jpg\"");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        // A second tap in the same preview sets it again.
        waitFor(() -> snackbarText() == null);
        preview.findViewById(R.id.action_button).performClick();
        waitFor(() -> DOWNLOAD_COMPLETE.equals(snackbarText()));
        // Leaving the preview leaves none of its request queues running.
        controller.pause().stop().destroy();
        waitFor(() -> volleyThreads() <= threads);
    }

    @Test
    public void leavingWhileSettingStillSavesAndSets() throws Exception {
        open("green.jpg");
        waitFor(() -> fullImage.getDrawable() != null);
        grantStorage();
        List<Runnable> background = new ArrayList<>();
        // AsyncTask background work is collected instead of run, so nothing is saved until the
        // test runs it by hand after the activity is gone.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        preview.findViewById(R.id.action_button).performClick();
        controller.pause().stop().destroy();

        // The test takes the first collected runnable as the save started by the click; running it
        // after destroy shows the save and set do not need the activity alive.
        background.get(0).run();
        assertEquals(color("green.jpg"), BitmapFactory.decodeFile(savedFile("green.jpg").getPath()).getPixel(0, 0));
        assertNotNull(shadowOf(WallpaperManager.getInstance(preview)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void setWallpaperBeforeTheImageLoadsFailsToSave() throws Exception {
        open("green.jpg");
        grantStorage();
        // Clicked before the full image has loaded, so there is nothing to save and no wallpaper
        // may be set.
        preview.findViewById(R.id.action_button).performClick();
        waitFor(() -> "Failed to save the wallpaper".equals(snackbarText()));
        assertNull(shadowOf(WallpaperManager.getInstance(preview)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void backHidesTheImageAndFinishes() throws Exception {
        open("green.jpg");
        waitFor(() -> fullImage.getDrawable() != null);
        preview.onBackPressed();
        assertEquals(View.GONE, preview.findViewById(R.id.scroll).getVisibility());
        assertTrue(preview.isFinishing());
    }
}
