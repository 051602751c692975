/*
 * Opens the camera, hands each preview frame to a ZXing reader and finishes with the first text it
 * decodes. Starting the camera and creating the preview surface can happen in either order, so
 * showPreview runs from both and acts only once both the camera and the holder exist. Without
 * camera permission it asks for it, and a refusal or an unavailable camera finishes the activity
 * with no result. onDestroy detaches the frame callback before releasing the camera.
 */
package com.brisalia.crit.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a code from the camera preview. The text read goes back to the form as "result", with
 * the "fieldvalue_id" it was asked for.
 */
public class QrCodeActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private Camera camera;
    private TextView scanText;
    private SurfaceHolder holder;
    private String fieldvalue_id;
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the singleton is gone, as the launcher has already been started.
        if (Core.checkCoreIntegrity(this)) {
            setContentView(R.layout.activity_qrcode);
            fieldvalue_id = getIntent().getStringExtra("fieldvalue_id");
            scanText = (TextView) findViewById(R.id.scanText);
            scanText.setText(R.string.activity_qrcode_please_scan);
            ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // Only one permission request is made here, so onRequestPermissionsResult does not
                // check the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, which is treated like a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        try {
            // Camera.open() opens the first back-facing camera and throws a RuntimeException if
            // none is available or it is in use.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            showPreview();
        } catch (RuntimeException e) {
            Core.getInstance(this).debug("[QrCodeActivity] Camera unavailable: " + e.getMessage());
            finish();
        }
    }

    private void showPreview() {
        // Whichever of startCamera or surfaceCreated runs second starts the preview.
        if (camera != null && holder != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Core.getInstance(this).debug("[QrCodeActivity] Preview failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Reads the frame's luminance as one full-size area with no crop, which is all the reader
        // needs.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // ReaderException covers frames where no code is found or it fails to decode, so
            // scanning simply goes on with the next frame.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            intent.putExtra("fieldvalue_id", fieldvalue_id);
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            scanText.setText(R.string.activity_qrcode_keep_scan);
        } finally {
            // decodeWithState keeps state between calls, so the reset makes each frame start
            // fresh.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing the holder keeps a later showPreview from using a destroyed surface.
        holder = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            // The callback is removed before release so that no frame reaches onPreviewFrame on a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
