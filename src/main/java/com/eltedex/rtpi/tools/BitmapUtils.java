/*
 * Draws a blurred, tinted shadow behind a bitmap and returns the result as a new, larger bitmap.
 */
package com.eltedex.rtpi.tools;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class BitmapUtils {
    private static BlurMaskFilter sBlurMask = new BlurMaskFilter(
            10f, BlurMaskFilter.Blur.OUTER);

    public static Bitmap applyShadow(Bitmap originalBitmap, int color) {

        // The canvas grows by 48 px in each dimension and the original is drawn at 24,24. For
        // example, a 100x100 icon gives a 148x148 bitmap with a 24 px border for the shadow to
        // spread into.
        int shadowMargin = 48;
        Bitmap shadowBitmap = Bitmap.createBitmap(
                originalBitmap.getWidth() + shadowMargin,
                originalBitmap.getHeight() + shadowMargin,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(shadowBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint maskPaint = new Paint();
        maskPaint.setMaskFilter(sBlurMask);
        int xy[] = new int[2];
        // extractAlpha applies the shared OUTER blur and writes into xy the offset of the blurred
        // mask relative to the original. The draw below adds that offset to the margin, tints the
        // mask with the paint colour and then recycles it.
        Bitmap shadow = originalBitmap.extractAlpha(maskPaint, xy);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawBitmap(shadow, xy[0] + shadowMargin / 2, xy[1] + shadowMargin / 2, paint);
        shadow.recycle();
        canvas.drawBitmap(originalBitmap, shadowMargin / 2, shadowMargin / 2, null);

        return shadowBitmap;
    }
}
