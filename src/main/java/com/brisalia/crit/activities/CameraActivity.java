/*
 * Gets a photo for one field value, from the camera or from the gallery, and returns it as a
 * resized JPEG file. onCreate checks the camera and storage permissions and asks for them when
 * needed, and onRequestPermissionsResult opens the same chooser once they are granted.
 * onActivityResult reads the chosen or captured image and turns it upright from its EXIF
 * orientation. It scales the image to the field's resolution, writes it to the output file and
 * copies GPS and date tags into it, adding the device position for camera shots. The result intent
 * carries the file URI as "result" together with "fieldvalue_id", and every failure path finishes
 * with no result.
 */
package com.brisalia.crit.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.database.model.Field;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.tools.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CameraActivity extends Activity {
    /**
     * Request code for the chooser; onActivityResult handles only this code.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQ = 0;
    /**
     * Bundle key under which mCapturedImageURI survives a re-creation of this activity while the
     * camera or gallery app is in front.
     */
    public static final String CAPTURED_PHOTO_URI_KEY = "mCapturedImageURI";
    private static final String CAMERA_INTENT_NAME = "CRIT_CAMERA";

    /**
     * Id of the field value the photo is for. It names the output file and sets the resolution
     * limit.
     */
    private String fieldvalue_id = null;

    /**
     * Only MEDIA_TYPE_IMAGE yields a file; every other type makes getOutputMediaFile return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Where the camera is told to write. After a gallery pick it is replaced by the picked file's
     * path.
     */
    private Uri mCapturedImageURI = null;
    /**
     * Where the processed JPEG is written. Both URIs are built from the same field value, so they
     * name the same file, and for camera shots the re-encoded image replaces the camera's
     * original.
     */
    private Uri finalCapturedImageURI = null;
    /**
     * Set to true only when the result carries no data URI, which is taken to mean the camera
     * wrote to mCapturedImageURI.
     */
    private Boolean takenFromCamera = false;
    /**
     * Device position used for EXIF tags when the camera file has none. A zero is treated as
     * unknown, and no tag is written from it.
     */
    private volatile double alt;
    private volatile double lon;
    private volatile double lat;
    private volatile long time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        this.takenFromCamera = false;
        if (Core.checkCoreIntegrity(this)) {
            // Without this id no output file name exists, so the activity ends at once.
            fieldvalue_id = getIntent().getStringExtra("fieldvalue_id");
            if (fieldvalue_id == null) {
                Core.getInstance(this).debug("[CameraActivity] Incorrect fieldvalue_id given");
                finish();
                return;
            }

            // Stored before the chooser opens. A null position leaves these fields at zero.
            setGPSLocation(Core.getInstance(this).getCurrentPosition());

            // Camera plus either storage permission is enough here, while the code 1 path of the
            // permission callback needs both storage permissions.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                Intent pickIntent = new Intent();
                // The pick side of the chooser lists apps that return an image URI.
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_PICK);

                final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera screen is not kept in the task history once the user leaves it.
                captureIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                // Both calls resolve to the same path, built from the field value's filename.
                mCapturedImageURI = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                finalCapturedImageURI = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                // Null means the Crit folder could not be created, so the activity ends before any
                // app is launched.
                if (finalCapturedImageURI == null) {
                    finish();
                    return;
                }
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                String pickTitle = getResources().getString(R.string.activity_camera_intent_title);
                Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
                // The capture intent is offered beside the apps the chooser finds for the pick
                // intent.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQ);
            } else {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 asks for the camera together with storage, and code 2 for
                    // storage alone, so a single request is made and
                    // onRequestPermissionsResult relaunches the chooser from its result.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            2);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // grantResults[0] is the camera result. Both storage permissions are checked again
            // directly, so the chooser opens only when all three are granted, and any refusal
            // shows a toast and finishes.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // The same chooser setup as in onCreate, except that the capture intent gets
                    // no write-grant flag.
                    Intent pickIntent = new Intent();
                    pickIntent.setType("image/*");
                    pickIntent.setAction(Intent.ACTION_PICK);

                    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    mCapturedImageURI = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                    finalCapturedImageURI = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                    if (finalCapturedImageURI == null) {
                        finish();
                        return;
                    }
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    String pickTitle = getResources().getString(R.string.activity_camera_intent_title);
                    Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

                    startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQ);
                } else {
                    // Permission Denied
                    Toast.makeText(this, "La permission Camera n'a pas été acceptée, veuillez l'activer dans les paramètres", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
            // grantResults[0] is the write storage result, and the camera permission is checked
            // again before the same chooser opens.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    Intent pickIntent = new Intent();
                    pickIntent.setType("image/*");
                    pickIntent.setAction(Intent.ACTION_PICK);

                    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    mCapturedImageURI = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                    finalCapturedImageURI = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                    if (finalCapturedImageURI == null) {
                        finish();
                        return;
                    }
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    String pickTitle = getResources().getString(R.string.activity_camera_intent_title);
                    Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

                    startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQ);
                } else {
                    // Permission Denied
                    Toast.makeText(this, "La permission d'accès au contenus multimédias n'a pas été acceptée, veuillez l'activer dans les paramètres", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private Uri getOutputMediaFileUri(int type){
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    private File getOutputMediaFile(int type){
        // Files go in a Crit folder under the public Pictures directory of external storage.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Crit");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                // Returning null here makes getOutputMediaFileUri return null, and the activity
                // finishes without a result.
                Core.getInstance(null).debug("[CameraActivity] Failed to create directory");
                return null;
            }
        }

        // Create a media file name
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            // The field value is looked up again, and its filename decides the output name, so the
            // same field value always gives the same path and a new photo replaces an earlier one.
            FieldValue fv = Core.getInstance(this).getFieldValueById(fieldvalue_id);
            String filename = fv.getFieldValueFilename();
            if (filename != null) {
                // Removing slashes keeps the name a single file inside the Crit folder. A null
                // filename is concatenated as the text null, giving null.jpg.
                filename = filename.replace("/", "");
            }
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    filename + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            Core.getInstance(null).debug("[CameraActivity] Media type VIDEO not supported");
        } else {
            Core.getInstance(null).debug("[CameraActivity] Unknown media type");
        }
        return mediaFile;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored as a string and parsed back in onRestoreInstanceState.
        if (mCapturedImageURI != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_URI_KEY,
                    mCapturedImageURI.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sets all four position fields at once. onActivityResult overwrites time before using it, so
     * only lat, lon and alt from here reach the EXIF tags.
     */
    public void setGPSLocation(double latitude, double longitude, double altitude, long timestamp) {
        this.alt = altitude;
        this.lon = longitude;
        this.time = timestamp;
        this.lat = latitude;
    }

    /**
     * A null location keeps the earlier values, zero at first, and zero keeps the device GPS tags
     * out.
     */
    public void setGPSLocation(Location loc) {
        if (loc != null) {
            this.alt = loc.getAltitude();
            this.lon = loc.getLongitude();
            this.time = loc.getTime();
            this.lat = loc.getLatitude();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the capture path, so a camera result that arrives after a re-creation still
        // finds its file.
        if (savedInstanceState.containsKey(CAPTURED_PHOTO_URI_KEY)) {
            mCapturedImageURI = Uri.parse(
                    savedInstanceState.getString(CAPTURED_PHOTO_URI_KEY));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQ) {
            if (resultCode == RESULT_OK) {
                // A data URI means a gallery pick: its file path is looked up in MediaStore and
                // replaces the capture URI. If no path is found, the check below ends the activity
                // with no result.
                if (data != null && data.getData() != null) {
                    String path = getRealPathFromURI(getApplicationContext(), data.getData());
                    mCapturedImageURI = path == null ? null : Uri.parse(path);
                } else {
                    // With no data URI, the image is taken to be the camera file at
                    // mCapturedImageURI.
                    this.takenFromCamera = true;
                }
                // Null after a gallery pick whose path could not be found, or when no capture URI
                // was set or restored.
                if (mCapturedImageURI == null) {
                    Core.getInstance(this).debug("[CameraActivity] No data found in Intent result");
                    finish();
                    return;
                } else {
                    File imageFile = null;
                    int picture_orientation = 0;

                    ExifInterface exifBase = null;
                    try {
                        imageFile = new File(mCapturedImageURI.getPath());
                        // The original tags are read here, before the re-encoded JPEG is written
                        // over the same path. They are then copied into the new file, which
                        // Bitmap.compress writes without any EXIF data.
                        exifBase = new ExifInterface(imageFile.getPath());
                        int orientation = exifBase.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        // Maps the EXIF orientation to the degrees RotateBitmap turns the image
                        // by. Mirrored and unknown values leave 0, so those images are not turned.
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            picture_orientation = 90;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            picture_orientation = 180;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            picture_orientation = 270;
                        }

                        // Default max size
                        int final_max_size = Core.IMG_MAX_SIZE;
                        FieldValue corresponding_field_value = Core.getInstance(this).getFieldValueById(fieldvalue_id);
                        if (corresponding_field_value != null) {
                            Field f = corresponding_field_value.getField();
                            // A positive field resolution replaces the default and is capped at
                            // 2048: 4000 gives 2048, 800 gives 800, and 0 keeps Core.IMG_MAX_SIZE.
                            if (f.resolution > 0) {
                                if (f.resolution > 2048) {
                                    // Max 2048 for camera
                                    final_max_size = 2048;
                                } else {
                                    final_max_size = f.resolution;
                                }
                            }
                        }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The limit is passed as both width and height to the sampled decode. The
                        // result is then turned upright and encoded as JPEG at
                        // Core.IMG_COMPRESSION quality, in memory.
                        Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFile(imageFile, final_max_size, final_max_size);
                        bitmap = RotateBitmap(bitmap, picture_orientation);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, Core.IMG_COMPRESSION, stream);
                        // The bitmap is freed once its JPEG bytes are in the stream.
                        bitmap.recycle();

                        // Opened only after the decode has read the source, so overwriting the
                        // camera original at the same path happens after it is read.
                        FileOutputStream fos = new FileOutputStream(finalCapturedImageURI.getPath());
                        try {
                            fos.write(stream.toByteArray());
                        } finally {
                            fos.close();
                        }

                    } catch (IOException e) {
                        Core.getInstance(this).debug("[CameraActivity] IOException: " + e.getMessage());
                        e.printStackTrace();
                        // Nothing was written, so the activity ends without a result.
                        finish();
                        return;
                    }

                    // Replaces the fix time set from Location.getTime(), which is in milliseconds,
                    // with the current time in seconds since the epoch. This value is the fallback
                    // GPS timestamp below.
                    time = new Date().getTime() / 1000;

                    try {
                        // Camera shots take each GPS tag from the original file when it has one,
                        // and otherwise from the device position stored in onCreate.
                        if (takenFromCamera) {
                            ExifInterface exif = new ExifInterface(finalCapturedImageURI.getPath());
                            // The pixels were turned upright above, so the orientation is normal.
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifBase.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifBase.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                            } else if (this.lat != 0) {
                                // Written as positive degrees, minutes and whole seconds from
                                // decimalToDMS, with the sign carried by the N or S reference.
                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, decimalToDMS(this.lat));

                                if (this.lat > 0)
                                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                                else
                                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                            }

                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifBase.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifBase.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                            } else if (this.lon != 0) {
                                // Same scheme as latitude, with the sign carried by the E or W
                                // reference.
                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, decimalToDMS(this.lon));

                                if (this.lon > 0)
                                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                                else
                                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                            }

                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, exifBase.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                            } else if (this.alt != 0) {
                                // Altitude is a rational in hundredths of a metre, and reference 1
                                // means below sea level: -3.5 m gives 350/100 with reference 1.
                                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(this.alt) * 100) + "/100");
                                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, this.alt < 0 ? "1" : "0");
                            }

                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, exifBase.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
                            } else {
                                // EXIF keeps the UTC time of day, "HH:mm:ss".
                                SimpleDateFormat gpsTime = new SimpleDateFormat("HH:mm:ss");
                                gpsTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                                exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTime.format(new Date(this.time * 1000)));
                            }
                            if (exifBase.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                                exif.setAttribute(ExifInterface.TAG_DATETIME, exifBase.getAttribute(ExifInterface.TAG_DATETIME));
                            } else {
                                // Current local device time in the EXIF format, with colons
                                // between the date parts.
                                exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));
                            }
                            exif.saveAttributes();
                        } else {
                            // Gallery images only keep the tags they already had, but the
                            // orientation: their pixels are already upright. The device position
                            // is never added to them.
                            ExifInterface exif = new ExifInterface(finalCapturedImageURI.getPath());

                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifBase.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                            }
                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifBase.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                            }
                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifBase.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                            }
                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifBase.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                            }
                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, exifBase.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                            }
                            if (exifBase.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
                                exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, exifBase.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
                            }
                            if (exifBase.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                                exif.setAttribute(ExifInterface.TAG_DATETIME, exifBase.getAttribute(ExifInterface.TAG_DATETIME));
                            }
                            exif.saveAttributes();

                        }

                        // Both the file URI and the field value id are sent back to the caller.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", finalCapturedImageURI.toString());
                        returnIntent.putExtra("fieldvalue_id", fieldvalue_id);
                        setResult(RESULT_OK, returnIntent);

                        Core.getInstance(null).debug("[Camera Activity]> finish sending RESULT_OK");
                        finish();

                    } catch (IOException e) {
                        Core.getInstance(this).debug("[CameraActivity] IOException: " + e.getMessage());
                        e.printStackTrace();
                        finish();
                    }
                }
            } else {
                // A cancelled chooser or a failed capture ends here with no result.
                Core.getInstance(null).debug("[Camera Activity]>finish Result is NOT RESULT_OK");
                finish();
            }
        }
        // Runs for every request code, after the handling above, even when that handling has
        // already finished the activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns a bitmap turned by angle degrees, with filtering. At 90 or 270 its width and height
     * swap.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Reads the file path from the MediaStore DATA column of the first row, or null when the
     * provider gives no row or no path. The cursor is closed even when the lookup throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Each step keeps the whole part and multiplies the fraction by 60, truncating: 48.8566 gives
     * 48, then 51.396 gives 51, then 23.76 gives 23, so the output is 48/1,51/1,23/1. For -2.3522
     * the output is 2/1,21/1,7/1.
     */
    public String decimalToDMS(double coord) {
        String output;
        String degrees;
        String minutes;
        String seconds;
        double mod = coord % 1;
        int intPart = (int)coord;

        degrees = String.valueOf(Math.abs(intPart));

        coord = mod * 60;
        mod = coord % 1;
        intPart = (int)coord;
        // The parts of a negative coordinate are negative, so degrees, minutes and seconds are
        // made positive. The N/S or E/W reference tag carries the sign.
        if (intPart < 0) {
            // Convert number to positive if it's negative.
            intPart *= -1;
        }
        minutes = String.valueOf(intPart);

        coord = mod * 60;
        // Seconds are truncated, not rounded, so in the first example the 0.76 of a second is
        // dropped.
        intPart = (int)coord;
        if (intPart < 0) {
            // Convert number to positive if it's negative.
            intPart *= -1;
        }
        seconds = String.valueOf(intPart);
        output = degrees + "/1," + minutes + "/1," + seconds + "/1";
        return output;
    }
}
