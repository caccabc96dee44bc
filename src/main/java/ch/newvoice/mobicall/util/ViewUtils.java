package ch.newvoice.mobicall.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Visibility, image sizing and animation helpers for the screens.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * VISIBLE when show is true, GONE otherwise. A null view is ignored.
     */
    public static void show(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static void showAll(View[] views, boolean show) {
        for (View view : views) {
            show(view, show);
        }
    }

    /**
     * VISIBLE when show is true, INVISIBLE (keeping its place) otherwise.
     */
    public static void showOrInvisible(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The width an image may take: the screen's width in pixels less the margin.
     */
    public static int getImageWidth(Context context, int margin) {
        return context.getResources().getDisplayMetrics().widthPixels - margin;
    }

    /**
     * Decodes the image file scaled to the given width (keeping its aspect ratio), sampling it down
     * while decoding so that large photos fit in memory. Null when the file can't be decoded.
     */
    public static Bitmap loadBitmapScaled(String path, int targetWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || targetWidth <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= targetWidth) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || bitmap.getWidth() == targetWidth) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) targetWidth / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, targetWidth, height, true);
    }

    /**
     * An animation that slides the view open from its top edge over the given milliseconds.
     */
    public static Animation setSlidingAnimation(View view, int durationMillis) {
        Animation animation = new ScaleAnimation(1f, 1f, 0f, 1f);
        animation.setDuration(durationMillis);
        return animation;
    }
}
