/*
 * Loads a remote image into an ImageView with Picasso and scales it to fit the view while keeping
 * its aspect ratio. load checks its input, then posts a runnable that runs 100 ms later. The
 * runnable builds the Picasso request against the current activity and attaches a
 * FitCenterTransform. That transform fixes a target size from the view's measured size, falling
 * back to the screen size, and fitCenter does the scaling. The screen size lives in static fields
 * that every transform shares, filled once by initScreenSize.
 */
package com.obrito.plugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welsavel.sdk.utility.UiThreadUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Locale;

public class ImageLoader {


    @SuppressWarnings("WeakerAccess")
    public static void load(final String url, final ImageView imageView) {
        // A null or empty url and a null view are logged and dropped before anything is scheduled.
        if (TextUtils.isEmpty(url)) {
            Logger.error("SyPI", "Unable to load image. Bad url");
            return;
        }
        if (imageView == null) {
            Logger.error("SyPI", "Unable to load image. Null imageView");
            return;
        }

        // The FitCenterTransform is built inside the runnable, so the view's measured size is read
        // 100 ms from now, not at call time.
        UiThreadUtil.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // If no activity is current when the runnable fires, the image is silently
                        // not loaded.
                        Activity activity = AppSession.getCurrentActivity();
                        if (activity == null) {
                            return;
                        }

                        Picasso.with(activity)
                                .load(url)
                                .transform(new FitCenterTransform(imageView))
                                .into(imageView);
                    }
                },
                100L
        );
    }

    /**
     * Scales by the smaller of the two ratios, so the result fits inside fitWidth x fitHeight. For
     * example, 400x200 into 100x100 gives ratios 0.25 and 0.5, so the scale is 0.25 and the result
     * is 100x50. When a new bitmap is made, source is recycled and must not be used by the caller
     * again.
     */
    public static Bitmap fitCenter(Bitmap source, int fitWidth, int fitHeight) {
        if (source.getWidth() == fitWidth && source.getHeight() == fitHeight) {
            return source;
        }

        final float widthRatio = (float) fitWidth / source.getWidth();
        final float heightRatio = (float) fitHeight / source.getHeight();
        float scaleRatio = Math.min(widthRatio, heightRatio);
        // The int cast truncates. A target of 0 on either axis makes Bitmap.createBitmap throw
        // IllegalArgumentException.
        final int targetWidth = (int) (source.getWidth() * scaleRatio);
        final int targetHeight = (int) (source.getHeight() * scaleRatio);
        // This catches a scale that truncates back to the source size. For example, 100x100 into
        // 100x101 gives ratios 1.0 and 1.01, so the scale is 1.0 and the source is returned
        // uncopied.
        if (source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return source;
        }
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, pickConfig(source));

        copyAlpha(source, result);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.setScale(scaleRatio, scaleRatio);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(source, matrix, paint);
        canvas.setBitmap(null);
        // Picasso requires a transformation to recycle its input when it returns a different
        // bitmap.
        source.recycle();
        return result;
    }

    private static Bitmap.Config pickConfig(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void copyAlpha(Bitmap from, Bitmap to) {
        // setHasAlpha exists only from API 12, so older devices skip the copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && to != null) {
            to.setHasAlpha(from.hasAlpha());
        }
    }

    /** Screen dimensions */
    static Integer screenWidth, screenHeight;

    /**
     * Runs only while the fields are null, so the display metrics are read once and then reused by
     * every transform.
     */
    static void initScreenSize() {
        if (screenWidth == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }
    }


    /** Internal straight forward picasso transformation */
    static class FitCenterTransform implements Transformation {

        /** internal target dimension */
        private final int width,height;

        /** Transformation unique key (size target dependent) */
        private final String cacheKey;

        /** Straight forward transformation constructor */
        public FitCenterTransform(View target) {
            // The screen size must be loaded before the fallbacks below read it.
            initScreenSize();

            // charging up the measured image dimension
            width = (target.getMeasuredWidth() < 1) ? screenWidth : target.getMeasuredWidth();
            // Each axis is handled on its own: an unmeasured axis (size below 1) takes the full
            // screen dimension.
            height = (target.getMeasuredHeight() < 1) ? screenHeight : target.getMeasuredHeight();

            // setting up the transformation unique key
            cacheKey = String.format(Locale.US,"GlideFitCenterTransform_w:%d_h:%d", width, height);
        }


        /** {@inheritDoc} */
        @Override
        public Bitmap transform(Bitmap source) {
            // internal target dimension
            int w = width;
            int h = height;

            // Resolving dynamic target dimension
            if (w == ViewGroup.LayoutParams.MATCH_PARENT) {
                w = screenWidth;
            } else if (w == ViewGroup.LayoutParams.WRAP_CONTENT) {
                w = source.getWidth();
            }

            // Resolving dynamic target dimension
            if (h == ViewGroup.LayoutParams.MATCH_PARENT) {
                h = screenHeight;
            } else if (h == ViewGroup.LayoutParams.WRAP_CONTENT) {
                h = source.getHeight();
            }

            // The MATCH_PARENT and WRAP_CONTENT sentinels are mapped to real sizes above, so
            // fitCenter always gets pixel sizes.
            return fitCenter(source, w, h);
        }

        /** {@inheritDoc} */
        @Override
        public String key() {
            // The key includes the target width and height, so Picasso caches results for
            // different view sizes separately.
            return cacheKey;
        }
    }

}
