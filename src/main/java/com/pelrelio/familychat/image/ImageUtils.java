/*
 * Turns bitmaps into the round, ringed avatars the chat shows, and into PNG bytes, and decodes
 * image bytes at a reduced size. transformBitmap chains the steps: resize crops the centred square
 * through prepareAvatar and scales it to 48 dp, converted to pixels by dpToPx. addBorder then
 * paints the ring and clips the picture to a circle. decodeScaled picks a power-of-two sample size
 * before decoding, so large images are never decoded at full size.
 */
package com.pelrelio.familychat.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.pelrelio.blabloo.R;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap and size helpers for avatars and overlays.
 */
public class ImageUtils {

    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel: 48 dp is 96 px at density 2.0 and 72 px at density 1.5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Drawable toRoundDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // The drawable draws the circle itself; the bitmap keeps its shape.
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * The centred square of the bitmap, so an avatar is never stretched.
     */
    public static Bitmap prepareAvatar(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A 300 x 200 bitmap gives size 200 and a crop starting at x 50, y 0. When the difference
        // is odd, integer division puts the extra pixel on the right or bottom side.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * PNG bytes of the bitmap.
     */
    public static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes an image of width x height, sampled down by powers of two while it stays at least
     * reqWidth x reqHeight, then scaled to exactly reqWidth x reqHeight.
     */
    public static Bitmap decodeScaled(byte[] data, int width, int height, int reqWidth, int reqHeight) {
        // The width and height are taken from the caller as given, not measured from the bytes, so
        // they must describe the encoded image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Keeps doubling while the next halving still meets both required sizes. For 1000 x 800
        // with 200 x 200 required, the size goes 1, 2, 4 and stops before 8, because 1000 / 8 is
        // 125.
        while (width / (options.inSampleSize * 2) >= reqWidth && height / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Scales to exactly the required size even when the aspect ratio differs, so the roughly
        // 250 x 200 decode above becomes 200 x 200.
        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
    }

    /**
     * The centred square of the bitmap scaled to width x height.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        // Cropping to a square first keeps the scale from distorting the picture.
        return Bitmap.createScaledBitmap(prepareAvatar(bitmap), width, height, true);
    }

    /**
     * The bitmap cut to a circle inside a ring of the given colour and width.
     */
    public static Bitmap addBorder(Context context, Bitmap bitmap, int color, int border) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The output is square, as large as the shorter side, and has an alpha channel so the
        // corners stay transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float radius = size / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (border > 0) {
            paint.setColor(color);
            // The full circle in the ring colour is drawn first. The picture drawn over it leaves
            // only an outer band, border pixels wide, visible.
            canvas.drawCircle(radius, radius, radius, paint);
        }
        // The shader maps the bitmap from the canvas origin, so a non-square input shows its
        // top-left part. transformBitmap always passes a square one.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For size 96 and border 4, the picture circle has radius 44 inside a ring of radius 48. A
        // border wider than the radius gives radius 0 rather than a negative one.
        canvas.drawCircle(radius, radius, Math.max(radius - border, 0), paint);
        return output;
    }

    /**
     * A 48 dp round avatar with the accent ring.
     */
    public static Bitmap transformBitmap(Context context, Bitmap bitmap) {
        int size = dpToPx(48f, context);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int border = (int) context.getResources().getDimension(R.dimen.avatar_circle_bar);
        return addBorder(context, resize(bitmap, size, size), context.getResources().getColor(R.color.colorAccent2), border);
    }
}
