/*
 * Image view that draws a string as a barcode bitmap with zxing. The format name is mapped to a
 * BarcodeFormat, the data is encoded into a bit matrix, and each module of the matrix becomes a
 * black or white pixel.
 */
package com.obrito.plugin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Locale;

/**
 * Shows data as a barcode image. The format name is matched loosely against the zxing formats, so
 * "QR", "qr_code", "Code128" and "PDF417" all work; an unknown name draws a QR code.
 */
public class BarcodeImageView extends AppCompatImageView {

    public BarcodeImageView(Context context) {
        super(context);
    }

    public BarcodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBarcode(String data, String format) {
        // Cleared first, so empty data or a failed encode never leaves the previous barcode on
        // screen.
        setImageBitmap(null);
        if (data == null || data.isEmpty()) {
            return;
        }
        BarcodeFormat barcodeFormat = toFormat(format);
        // The square two-dimensional formats ask for 600x600; the linear ones ask for 600x200.
        boolean square = barcodeFormat == BarcodeFormat.QR_CODE
                || barcodeFormat == BarcodeFormat.AZTEC
                || barcodeFormat == BarcodeFormat.DATA_MATRIX;
        int width = 600;
        int height = square ? 600 : 200;
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(data, barcodeFormat, width, height);
            // The writer can return a matrix of a different size than requested, so the bitmap
            // follows the matrix.
            width = matrix.getWidth();
            height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major fill: pixel (x, y) lands at y * width + x, which is how setPixels
                    // reads it with stride width.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            setImageBitmap(bitmap);
        } catch (Exception e) {
            // Data the format cannot hold (for example letters in an EAN-13) leaves the view empty.
            Log.e("SyPI", "Unable to draw barcode " + barcodeFormat + ": " + e.getMessage());
        }
    }

    static BarcodeFormat toFormat(String format) {
        // Uppercases the name and strips everything but letters and digits, so "qr_code" becomes
        // "QRCODE" and null becomes empty.
        String name = format == null ? "" : format.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        if (!name.isEmpty()) {
            for (BarcodeFormat candidate : BarcodeFormat.values()) {
                // Prefix match against the constant name without underscores: "QRCODE" and "QR"
                // both hit QR_CODE, while a short prefix such as "EAN" takes whichever matching
                // constant values() lists first.
                if (candidate.name().replace("_", "").startsWith(name)) {
                    return candidate;
                }
            }
        }
        return BarcodeFormat.QR_CODE;
    }
}
