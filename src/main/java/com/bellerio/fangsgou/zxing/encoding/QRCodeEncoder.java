/*
 * Encodes text as a QRCodeWriter BitMatrix of the requested size and copies it into an ARGB_8888
 * bitmap as black and white pixels. If a logo is given, a scaled copy is drawn over the centre.
 * Any exception is printed and null is returned instead, so callers must check for null.
 */
package com.bellerio.fangsgou.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a QR code bitmap with zxing, with an optional logo in its middle.
 */
public class QRCodeEncoder {

    public static Bitmap createQRCode(String content, int width, int height, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // High correction so the code still reads under the logo.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A quiet zone of one module, narrower than the writer's default.
            hints.put(EncodeHintType.MARGIN, 1);
            // The matrix covers the full width x height; the writer scales the modules to fit and
            // pads the rest.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index: with width 300, pixel (10, 2) goes to 2 * 300 + 10 = 610.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                // The logo takes a fifth of the code's width, centred.
                int size = Math.min(width, height) / 5;
                Bitmap scaled = Bitmap.createScaledBitmap(logo, size, size, true);
                // The canvas draws straight onto the bitmap, which is mutable because createBitmap
                // made it from a size and a config.
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(scaled, (width - size) / 2, (height - size) / 2, null);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
