/*
 * Robolectric tests for the image-type fields on visit 1-11's tab 3: a camera shot, a gallery
 * pick, the drawing pad, the QR scanner, and the upload of a completed visit's images. Each test
 * taps a field's button through open(), which checks and records the intent the form started and
 * builds that screen. The test then plays the screen's own outside result, and deliver() passes
 * the finished screen's result back to the form, after which value() reads what the form stored.
 * Gallery is registered under the "media" authority before each test and shares static fields with
 * the tests: the tests set path, and the provider records scanned.
 */
package com.brisalia.crit.activities;

import static com.brisalia.crit.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.tools.DrawingView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The fields under test are 1-11-13 for photos, 1-11-14 for drawings and 1-11-15 for QR codes, all
 * on tab 3 and all opened from the same form built in FormTestBase.
 */
public class ImageFieldsTest extends FormTestBase {

    /**
     * The host's media provider: it answers the scan of the camera's output file (Android turns
     * the file:// address of a target-23 app into a content address) and a gallery pick's file
     * path in the DATA column.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Set by each test before a pick; null or a path to a missing file drives the failure
         * cases.
         */
        static String path;
        /**
         * Holds the argument of the latest call(); the camera test writes its fake capture at this
         * path, so the screen must have called the provider during setup.
         */
        static String scanned;

        public boolean onCreate() { return true; }
        /**
         * Answers every method the same way, with one fixed content address under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * Ignores the address and the filters, so every queried address resolves to the same
         * single row holding path, even when path is null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Writes a solid blue JPEG at quality 90 and creates missing folders first. EXIF tags are set
     * afterwards and written by saveAttributes. When a latitude is given, its reference is always
     * "S".
     */
    private static void writeJpeg(String path, int width, int height, String orientation, String latitude) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        if (latitude != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        }
        exif.saveAttributes();
    }

    /**
     * Returns a fresh view of tab 3 once field 1-11-13 is drawn; tests call it again after a
     * result because the page may have been redrawn.
     */
    private View media() throws InterruptedException {
        return page(3, "1-11-13");
    }

    /**
     * deliver() must hand this same intent to receiveResult so the form's pending request, and
     * with it the request code, can be matched.
     */
    private Intent started;

    /** Taps a field's button and runs the screen it starts; returns that screen's controller. */
    private <T extends android.app.Activity> ActivityController<T> open(View page, String tag, Class<T> screen, int request) {
        // Tapping the field's button must make the form start the given screen for a result with
        // the given request code (1 for QR, 2 for drawing, 3 for photo). setup() runs create,
        // start and resume, where these screens already start their chooser or finish.
        page.findViewWithTag(tag).findViewById(R.id.activity_form_input_btn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
        assertEquals(request, asked.requestCode);
        started = asked.intent;
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** Hands a finished screen's result back to the form, as Android does. */
    private void deliver(android.app.Activity screen) {
        // A result is only handed back once the screen has finished; idling the main looper then
        // runs whatever work the form posts, such as saving the value.
        assertTrue(screen.isFinishing());
        shadowOf(form).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Enables the GPS provider before starting the position routine, then simulates a fix. Idling
     * delivers the fix, so the next capture can be tagged with it.
     */
    private static void feedPosition(double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Core.runPositionRoutine();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void mediaProvider() {
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    @Test
    public void cameraShotIsStoredDownscaledUprightWithThePosition() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 45.765 N comes to 45°, 0.765·60 = 45.9', that is 45' and 0.9·60 = 54", which gives the
        // EXIF latitude checked below. A negative longitude becomes the "W" reference.
        feedPosition(45.765, -1.68);
        ActivityController<CameraActivity> camera = open(media(), "1-11-13", CameraActivity.class, 3);

        // The camera screen offers a chooser whose first initial intent is the capture itself.
        Intent chooser = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 2000x1000 shot tagged ROTATE_90 stands in for the camera's output at the address the
        // screen had scanned.
        writeJpeg(Gallery.scanned, 2000, 1000, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90), null);
        shadowOf(camera.get()).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        deliver(camera.get());

        String stored = value("1-11-13");
        Bitmap photo = BitmapFactory.decodeFile(Uri.parse(stored).getPath());
        // Turned upright by its tag, the shot is 1000x2000; it is stored at 400x800, scaled by
        // 0.4.
        assertEquals(400, photo.getWidth());
        assertEquals(800, photo.getHeight());
        ExifInterface exif = new ExifInterface(Uri.parse(stored).getPath());
        assertEquals("45/1,45/1,54/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // The longitude survives as a signed value through the "W" reference.
        assertEquals(-1.68, latLong[1], 0.001);

        View page = media();
        // The thumbnail must be loaded before delete is tapped; deleting leaves the field with an
        // empty value.
        waitFor(() -> ((ImageView) page.findViewWithTag("1-11-13").findViewById(R.id.activity_form_input)).getDrawable() != null);
        page.findViewWithTag("1-11-13").findViewById(R.id.activity_form_input_btn_delete).performClick();
        assertEquals("", value("1-11-13"));
    }

    @Test
    public void galleryPickKeepsItsOwnTags() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A northern position is fed, yet the picked file's own southern latitude must be the one
        // kept.
        feedPosition(45.765, 4.8357);
        Gallery.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg").getPath();
        writeJpeg(Gallery.path, 300, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90), "33/1,52/1,4/1");
        ActivityController<CameraActivity> camera = open(media(), "1-11-13", CameraActivity.class, 3);

        Intent chooser = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        // The picked address only goes through Gallery.query, which turns it into Gallery.path.
        shadowOf(camera.get()).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        deliver(camera.get());

        ExifInterface exif = new ExifInterface(Uri.parse(value("1-11-13")).getPath());
        assertEquals("33/1,52/1,4/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // The 300x200 file tagged ROTATE_90 is stored with its pixels turned, so it comes out 200
        // wide. The orientation tag is then no longer ROTATE_90, which keeps the image from being
        // turned twice.
        assertEquals(200, BitmapFactory.decodeFile(Uri.parse(value("1-11-13")).getPath()).getWidth());
        assertTrue(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) != ExifInterface.ORIENTATION_ROTATE_90);
    }

    @Test
    public void galleryPickWithoutAReadableFileEndsWithoutResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The provider gives no path, then a path whose file is gone.
        for (String path : new String[]{null, "/sdcard/DCIM/gone.jpg"}) {
            Gallery.path = path;
            CameraActivity camera = open(media(), "1-11-13", CameraActivity.class, 3).get();
            Intent chooser = shadowOf(camera).getNextStartedActivityForResult().intent;
            shadowOf(camera).receiveResult(chooser, android.app.Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            // The camera screen ends on its own with RESULT_CANCELED; no result is delivered, so
            // the field stays empty.
            assertTrue(camera.isFinishing());
            assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        }
        assertEquals("", value("1-11-13"));
    }

    @Test
    public void cameraScreenWithoutItsFieldOrItsFolderEndsWithoutResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Started without the form's intent, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(CameraActivity.class).setup().get().isFinishing());

        // The photos' folder cannot be made: its name is taken by a link to nowhere.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Crit");
        // The link points inside itself, so the folder cannot be created through it.
        java.nio.file.Files.createSymbolicLink(folder.toPath(), new File(folder, "nowhere").toPath());
        CameraActivity camera = open(media(), "1-11-13", CameraActivity.class, 3).get();
        assertTrue(camera.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void firstPhotoAsksCameraAndStorageInOneRequest() throws Exception {
        String[] needed = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // With all three permissions denied, opening the screen must ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(needed);
        CameraActivity camera = open(media(), "1-11-13", CameraActivity.class, 3).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        // The request uses code 1 and asks for all three permissions in this order, in one array.
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(needed), Arrays.asList(asked.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(needed);
        // The grant is replayed by hand. assertSame then shows that no second request was made,
        // and the chooser opening shows that the screen went on to the photo.
        camera.onRequestPermissionsResult(1, needed, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertSame(asked, shadowOf(camera).getLastRequestedPermission());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(camera).getNextStartedActivityForResult().intent.getAction());
        assertFalse(camera.isFinishing());
    }

    /**
     * Draws one diagonal from (10,10) to (90,90) with a down, a move and an up event.
     */
    private static void stroke(DrawingView pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 90, 0));
    }

    /**
     * The pad is the root's first child. Fixing its layout at 100x100 sets the size of the saved
     * drawing and the meaning of the pixel checks.
     */
    private static DrawingView pad(HanddrawActivity screen) {
        DrawingView pad = (DrawingView) ((FrameLayout) screen.findViewById(R.id.handdraw_root)).getChildAt(0);
        pad.layout(0, 0, 100, 100);
        return pad;
    }

    @Test
    public void drawingPadSavesStrokesAsJpegIntoTheField() throws Exception {
        Visit visit = Core.getInstance(null).getVisitById("1-11");
        visit.store = "Presse/Tabac";
        Core.getInstance(null).getDaoManager().getVisitDao().update(visit);
        HanddrawActivity cancelled = open(media(), "1-11-14", HanddrawActivity.class, 2).get();
        stroke(pad(cancelled));
        // Cancel finishes the screen with no result intent and leaves the field empty, even though
        // a stroke was drawn.
        cancelled.findViewById(R.id.handdraw_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getResultIntent());
        assertEquals("", value("1-11-14"));

        HanddrawActivity screen = open(media(), "1-11-14", HanddrawActivity.class, 2).get();
        DrawingView pad = pad(screen);
        ImageView size = screen.findViewById(R.id.handdraw_size);
        // The size button toggles the brush icon from big to small.
        assertEquals(R.drawable.ic_action_brush_big, shadowOf(size.getDrawable()).getCreatedFromResId());
        size.performClick();
        assertEquals(R.drawable.ic_action_brush_small, shadowOf(size.getDrawable()).getCreatedFromResId());
        stroke(pad);
        // After reset, the pad's output decodes as white at its centre, where the stroke had
        // passed.
        screen.findViewById(R.id.handdraw_reset).performClick();
        Bitmap blank = BitmapFactory.decodeByteArray(pad.getOutputStreamBytes(), 0, pad.getOutputStreamBytes().length);
        assertTrue(Color.red(blank.getPixel(50, 50)) > 240);
        stroke(pad);
        // A save that cannot write its file keeps the pad open and says so.
        File target = new File(screen.getExternalCacheDir(),
                Core.getInstance(null).getFieldValueById("1-11-14").getFieldValueFilename().replace("/", "") + ".jpg");
        assertTrue(target.mkdirs());
        screen.findViewById(R.id.handdraw_save).performClick();
        assertFalse(screen.isFinishing());
        // The failure shows the internal-error message, and removing the folder lets the next save
        // succeed.
        assertEquals(screen.getString(R.string.error_internal), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(target.delete());
        screen.findViewById(R.id.handdraw_save).performClick();
        deliver(screen);

        Bitmap drawing = BitmapFactory.decodeFile(Uri.parse(value("1-11-14")).getPath());
        assertEquals(100, drawing.getWidth());
        // The centre lies on the stroke and is dark; (90,10) lies off the diagonal and stays
        // white.
        assertTrue(Color.red(drawing.getPixel(50, 50)) < 60);
        // The small brush was chosen: 4 px beside the stroke stays white.
        assertTrue(Color.red(drawing.getPixel(50, 56)) > 180);
        assertTrue(Color.red(drawing.getPixel(90, 10)) > 240);
    }

    @Test
    public void qrCodeFrameFillsTheFieldAndTypedTextIsSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrCodeActivity scanner = open(media(), "1-11-15", QrCodeActivity.class, 1).get();
        // The scanner's camera is read from its private field "camera" so that preview frames can
        // be pushed into it.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // An all-zero frame of preview size holds no code, so the screen asks the user to keep
        // scanning.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height]);
        assertEquals(scanner.getString(R.string.activity_qrcode_keep_scan), ((android.widget.TextView) scanner.findViewById(R.id.scanText)).getText().toString());

        // The code is drawn as a square as tall as the preview. The frame's bytes form a luminance
        // plane: 0 on dark modules and 255 elsewhere, including every column right of the code.
        BitMatrix code = new QRCodeWriter().encode("ABC-123", BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        deliver(scanner);
        assertEquals("ABC-123", value("1-11-15"));

        View page = media();
        // The scanned text must show in the input; typing over it and leaving the field saves the
        // new text.
        waitFor(() -> "ABC-123".equals(input(page, "1-11-15").getText().toString()));
        type(page, "1-11-15", "XYZ-9");
        assertEquals("XYZ-9", value("1-11-15"));
    }

    @Test
    public void imagesOfACompletedVisitArePostedAndMarkedStored() throws Exception {
        HanddrawActivity screen = open(media(), "1-11-14", HanddrawActivity.class, 2).get();
        stroke(pad(screen));
        // Saving a drawing gives the field a local file to upload.
        screen.findViewById(R.id.handdraw_save).performClick();
        deliver(screen);
        String path = Uri.parse(value("1-11-14")).getPath();

        Visit visit = Core.getInstance(null).getVisitById("1-11");
        // The visit is marked completed and queued for sending; then the main looper is advanced a
        // second at a time until the visit's status becomes sent.
        visit.updateStatus(Visit.STATUS_COMPLETED);
        assertTrue(Core.getInstance(null).addVisitToPriorityList(visit));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return status() == Visit.STATUS_SENT;
        });
        // The field is flagged as stored, and the server holds a file with the same name and
        // length under this device's UUID.
        assertTrue(Core.getInstance(null).getFieldValueById("1-11-14").stored);
        File received = new File(server.imagesOf(Core.getUUID()), new File(path).getName());
        assertEquals(new File(path).length(), received.length());
    }
}
