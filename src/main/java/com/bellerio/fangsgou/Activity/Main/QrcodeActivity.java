/*
 * Scans QR codes from the camera preview. The camera follows the surface: surfaceCreated opens it
 * and starts the preview, and surfaceDestroyed releases it. Each preview frame goes to
 * onPreviewFrame, which tries to decode it; the first success returns the text with RESULT_OK and
 * finishes, while failures leave the preview running. If the camera cannot be set up, a toast is
 * shown and the screen closes without a result.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code from the camera's preview frames and returns its text as "qr_scan_result".
 */
public class QrcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    /**
     * One reader serves every frame; it is reset after each attempt.
     */
    private QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.qrcode_surfaceview);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Rotates only the shown preview; the frames given to onPreviewFrame keep the sensor's
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            // Sends every preview frame to onPreviewFrame on this activity.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "请打开放肆购的摄像头权限！");
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before the preview stops and the camera is released, so no
            // frame reaches a released camera; setting the field to null makes a second call do
            // nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21: the first width x height bytes are the luminance the reader needs.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame from (0, 0), unmirrored; a 1280 x 720 preview, for example,
        // gives the first 921600 bytes as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // A bare Intent whose only content is the decoded text.
            Intent intent = new Intent();
            intent.putExtra("qr_scan_result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // No code in this frame: wait for the next one.
        } finally {
            // Runs after both success and failure, so each frame starts with a fresh reader state.
            reader.reset();
        }
    }

    public void backOnClick(View v) {
        finish();
    }
}
