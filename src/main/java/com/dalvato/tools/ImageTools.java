package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;

/**
 * Black magic stuff related to bitmaps steals you guys minutes of your life,
 * this utils will help you out!
 */
public class ImageTools {

    /**
     * Prefix for the log messages in the decode helpers below; they all log under the
     * "MOBILEBACKUP" tag.
     */
    private static final String TAG = "ImageTools - ";

    /**
     * Side length in pixels of the square output of createMaskBitmapCustom. The circle variant of
     * the custom mask uses the same diameter.
     */
    public static final int BITMAP_CUSTOM_WIDTH = 54;
    /**
     * Side length in pixels of the square output of createMaskLargeBitmapCustom.
     */
    public static final int BITMAP_LARGE_CUSTOM_WIDTH = 82;

    public static final int MASK_ROUND_RECT = 0;
    public static final int MASK_CIRCLE = 1;

    /**
     * Chooses the shape every mask builder below produces. A cached mask keeps the shape that was
     * current when it was built.
     */
    private static int MASK_TYPE = MASK_ROUND_RECT;

    /**
     * Masks are held softly so the collector may reclaim them under memory pressure. Every user
     * checks for a cleared reference and rebuilds the mask before drawing.
     */
    private static SoftReference<Bitmap> BITMAP_MASK_CUSTOM_REF;
    private static SoftReference<Bitmap> BITMAP_MASK_LARGE_CUSTOM_REF;

    private static SoftReference<Bitmap> BITMAP_MASK_54_REF;
    private static SoftReference<Bitmap> BITMAP_MASK_60_REF;
    private static SoftReference<Bitmap> BITMAP_MASK_128_REF;

    /**
     * Adds a fading, vertically flipped reflection of the bottom third below
     * the image.
     * 
     * @param a_Bitmap Bitmap to be reflected, not recyled inside the function
     * @return Bitmap with reflection, freshly created
     */
    public static Bitmap rotateImage(final Bitmap a_Bitmap) {
        // A null input yields null. The input bitmap is only read and is never recycled here.
        Bitmap result = null;

        if (a_Bitmap != null) {
            // Crop and flip original bitmap depending of the image size
            final int EXTRACT_HEIGHT = a_Bitmap.getHeight() / 3;
            // Only the bottom third is reflected: a 90 pixel high image gives a 30 pixel band.
            // Heights under 3 give a band of 0 pixels, which Bitmap.createBitmap rejects.
            final Matrix matrix = new Matrix();
            // Mirroring horizontally and then rotating by 180 degrees amounts to a vertical flip.
            // The band comes out upside down, with left and right unchanged.
            matrix.preScale(-1.0f, 1.0f);
            matrix.postRotate(180.0f);
            Bitmap rotatedBitmap = Bitmap.createBitmap(a_Bitmap, 0,
                    a_Bitmap.getHeight() - EXTRACT_HEIGHT, a_Bitmap.getWidth(), EXTRACT_HEIGHT,
                    matrix, false);

            // Compute a new bitmap with the size of the flipped one (add 1 to
            // the total height for the blur)
            result = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight()
                    + EXTRACT_HEIGHT + 1, Bitmap.Config.ARGB_4444);

            // Get the pixels of the rotated bitmap
            int tW = rotatedBitmap.getWidth();
            int tH = rotatedBitmap.getHeight();
            // The flip keeps the band's size, so tH equals EXTRACT_HEIGHT and the array holds one
            // int per band pixel.
            int[] pixels = new int[tW * tH];
            rotatedBitmap.getPixels(pixels, 0, tW, 0, 0, tW, tH);

            // Blur
            int STARTING_ALPHA = 200;
            // Alpha starts at 200 on the first reflected row and drops by a fixed step at each new
            // row. With tH = 50 the step is 4, and the last row gets 200 - 49 * 4 = 4. The step is
            // floor(200 / tH) and is applied tH - 1 times, so alpha never goes below zero. For tH
            // above 200 the step is 0 and every row keeps 200.
            int nbPixelsPerLine = 0;
            int alphaDecrement = (int) (STARTING_ALPHA / (float) tH);
            for (int i = 0; i < pixels.length; ++i) {
                if (nbPixelsPerLine == tW) {
                    nbPixelsPerLine = 0;
                    STARTING_ALPHA -= alphaDecrement;
                }

                // Fully transparent pixels stay transparent. For all other pixels only the alpha
                // byte is replaced and the colour bits are kept.
                if ((pixels[i] & 0xFF000000) != 0x00000000) {
                    pixels[i] &= 0x00FFFFFF;
                    pixels[i] |= ((STARTING_ALPHA << 24) & 0xFF000000);
                }
                ++nbPixelsPerLine;
            }

            // Copy the blur
            rotatedBitmap = Bitmap.createBitmap(pixels, tW, tH, Bitmap.Config.ARGB_4444);

            // Draw the new (flipped + blur) bitmap on the padded one
            final Canvas canvas = new Canvas(result);
            // The original is drawn at the top and the faded band one row lower. The row at
            // getHeight() stays empty; it is the extra pixel counted in the result height.
            canvas.drawBitmap(a_Bitmap, 0.0f, 0.0f, null);
            canvas.drawBitmap(rotatedBitmap, 0.0f, a_Bitmap.getHeight() + 1, null);
        }

        return result;
    }

    /**
     * create a new round rect bitmap, can be recycled by the garbage
     * collector.
     * 
     * @param a_Bitmap Bitmap to be rounded
     * @param a_Round Border rounded radius
     * @return Bitmap with rounded corners
     */
    public static Bitmap createRoundRecBitmap(final Bitmap a_Bitmap, final int a_Round) {
        // A null input yields null. The output has the input's size, and a_Round is the corner
        // radius on both axes.
        Bitmap dest = null;

        if (a_Bitmap != null) {
            // Init
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Bitmap mask = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            dest = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            final Canvas canvasD = new Canvas(dest);
            final Canvas canvasM = new Canvas(mask);
            final RectF rect = new RectF(0.0f, 0.0f, a_Bitmap.getWidth(), a_Bitmap.getHeight());

            // Draw the original bitmap on the destination
            paint.setStyle(Paint.Style.FILL);
            // Must come before the DST_IN pass, which only keeps pixels already present in dest.
            // With dest still empty the result would stay fully transparent.
            canvasD.drawBitmap(a_Bitmap, 0.0f, 0.0f, paint);

            // Draw a round rect
            paint.setColor(0xFF000000);
            // Only the mask's alpha matters for DST_IN. The opaque fill gives alpha 255 inside the
            // shape, and the corners stay at 0.
            canvasM.drawRoundRect(rect, a_Round, a_Round, paint);

            // Keep the destination only where the mask is opaque
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // DST_IN multiplies dest alpha by mask alpha, so the antialiased edge of the mask
            // fades the border pixels instead of cutting them hard.
            canvasD.drawBitmap(mask, 0.0f, 0.0f, paint);
        }

        return dest;
    }

    /**
     * Create a Round Rect Mask
     * 
     * @param a_Size Size of the mask
     * @param a_Round Border rounded radius
     * @return Bitmap mask
     */
    public static Bitmap createRoundRecMask(final int a_Size, final int a_Round) {
        // Init
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Square of a_Size on each side. Pixels outside the rounded rectangle stay fully
        // transparent, which is what clears them when the mask is used with DST_IN.
        final RectF rect = new RectF(0.0f, 0.0f, a_Size, a_Size);
        final Bitmap bitmap = Bitmap.createBitmap(a_Size, a_Size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Draw the round rect
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        canvas.drawRoundRect(rect, a_Round, a_Round, paint);

        return bitmap;
    }

    /**
     * Create a Circle Mask
     * 
     * @param a_Size Size of the mask (diameter of the circle)
     * @return Bitmap mask
     */
    public static Bitmap createCircleMask(final int a_Size) {
        // Init
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Integer halving: for an odd size such as 55 the radius and centre are both 27. The
        // circle then reaches the left and top edges but leaves the last column and row
        // transparent.
        final int radius = a_Size / 2;
        final Bitmap bitmap = Bitmap.createBitmap(a_Size, a_Size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Draw the circle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        canvas.drawCircle(radius, radius, radius, paint);

        return bitmap;
    }

    /**
     * Builds the mask for createMaskBitmapCustom and replaces any cached one.
     */
    public static void createBitmapMaskCustom() {
        if (MASK_TYPE == MASK_CIRCLE) {
            BITMAP_MASK_CUSTOM_REF = new SoftReference<Bitmap>(
                    ImageTools.createCircleMask(BITMAP_CUSTOM_WIDTH));
        } else {
            BITMAP_MASK_CUSTOM_REF = new SoftReference<Bitmap>(
                    ImageTools.createRoundRecMask(BITMAP_CUSTOM_WIDTH, 4));
        }
    }

    /**
     * Builds the mask for createMaskLargeBitmapCustom and replaces any cached one.
     */
    public static void createLargeBitmapMaskCustom() {
        if (MASK_TYPE == MASK_CIRCLE) {
            BITMAP_MASK_LARGE_CUSTOM_REF = new SoftReference<Bitmap>(
                    ImageTools.createCircleMask(BITMAP_LARGE_CUSTOM_WIDTH));
        } else {
            BITMAP_MASK_LARGE_CUSTOM_REF = new SoftReference<Bitmap>(
                    ImageTools.createRoundRecMask(BITMAP_LARGE_CUSTOM_WIDTH, 4));
        }
    }

    /**
     * Caches a 54 pixel mask for createMaskBitmap54, with corner radius 4 in round-rect mode.
     */
    public static void createBitmapMask54() {
        if (MASK_TYPE == MASK_CIRCLE) {
            BITMAP_MASK_54_REF = new SoftReference<Bitmap>(ImageTools.createCircleMask(54));
        } else {
            BITMAP_MASK_54_REF = new SoftReference<Bitmap>(ImageTools.createRoundRecMask(54, 4));
        }
    }

    /**
     * Caches a 60 pixel mask for createMaskBitmap60, with corner radius 4 in round-rect mode.
     */
    public static void createBitmapMask60() {
        if (MASK_TYPE == MASK_CIRCLE) {
            BITMAP_MASK_60_REF = new SoftReference<Bitmap>(ImageTools.createCircleMask(60));
        } else {
            BITMAP_MASK_60_REF = new SoftReference<Bitmap>(ImageTools.createRoundRecMask(60, 4));
        }
    }

    /**
     * Caches a 128 pixel mask for createMaskBitmap128, with corner radius 6 in round-rect mode.
     */
    public static void createBitmapMask128() {
        if (MASK_TYPE == MASK_CIRCLE) {
            BITMAP_MASK_128_REF = new SoftReference<Bitmap>(ImageTools.createCircleMask(128));
        } else {
            BITMAP_MASK_128_REF = new SoftReference<Bitmap>(ImageTools.createRoundRecMask(128, 6));
        }
    }

    /**
     * Create a masked bitmap
     * 
     * @param a_Bitmap Bitmap to be masked, not recycled in the function
     * @param a_Mask Mask to be applied
     * @return Bitmap resulting of the masking, new allocated bitmap
     */
    public static Bitmap createMaskBitmap(final Bitmap a_Bitmap, final Bitmap a_Mask) {
        // Returns null when either bitmap is null. The source is stretched to the mask's exact
        // size, so its aspect ratio is not kept. Passing false as the filter flag gives
        // nearest-neighbour sampling.
        Bitmap dest = null;

        if ((a_Bitmap != null) && (a_Mask != null)) {
            // Resize if needed
            Bitmap src = a_Bitmap;
            // The mask is drawn at the origin without scaling, so the source has to match it pixel
            // for pixel.
            if ((a_Bitmap.getWidth() != a_Mask.getWidth())
                    || (a_Bitmap.getHeight() != a_Mask.getHeight())) {
                src = Bitmap.createScaledBitmap(a_Bitmap, a_Mask.getWidth(), a_Mask.getHeight(),
                        false);
            }

            // Init
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvasD = new Canvas(dest);

            // Draw the original bitmap on the destination
            paint.setStyle(Paint.Style.FILL);
            canvasD.drawBitmap(src, 0.0f, 0.0f, paint);

            // Keep the destination only where the mask is opaque
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvasD.drawBitmap(a_Mask, 0.0f, 0.0f, paint);
        }

        return dest;
    }

    /**
     * Create a masked bitmap. Only one mask is created to suppor best
     * performance
     * 
     * @param a_Bitmap Bitmap to be masked, not recycled in the function
     * @return Bitmap masked, new alloacted bitmap (can be collected by the GC)
     */
    public static Bitmap createMaskBitmapCustom(final Bitmap a_Bitmap) {
        // A null input yields null. The output is always BITMAP_CUSTOM_WIDTH square, and inputs of
        // other sizes are stretched without keeping their aspect ratio.
        Bitmap dest = null;

        if (a_Bitmap != null) {
            // Resize if needed
            Bitmap src = a_Bitmap;
            if ((a_Bitmap.getWidth() != BITMAP_CUSTOM_WIDTH)
                    || (a_Bitmap.getHeight() != BITMAP_CUSTOM_WIDTH)) {
                src = Bitmap.createScaledBitmap(a_Bitmap, BITMAP_CUSTOM_WIDTH, BITMAP_CUSTOM_WIDTH,
                        false);
            }

            // Init
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dest = Bitmap.createBitmap(BITMAP_CUSTOM_WIDTH, BITMAP_CUSTOM_WIDTH,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvasD = new Canvas(dest);
            if (AppConfig.DEBUG)
                Log
                        .d("MOBILEBACKUP", "ImageTools -  createMaskBitmapCustom, width = "
                                + canvasD.getWidth() + ", height = " + canvasD.getHeight());

            // Draw the original bitmap on the destination
            paint.setStyle(Paint.Style.FILL);
            canvasD.drawBitmap(src, 0.0f, 0.0f, paint);
            // Only free the scaled copy, never the caller's bitmap
            if (src != null && src != a_Bitmap) {
                // The draw above has already copied the pixels into dest, so the scaled copy can
                // go. Recycling it before that draw would hand a recycled bitmap to the canvas.
                src.recycle();
            }

            // Keep the destination only where the mask is opaque
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // The mask is rebuilt when it was never made or the collector has cleared it.
            if ((BITMAP_MASK_CUSTOM_REF == null) || (BITMAP_MASK_CUSTOM_REF.get() == null)) {
                createBitmapMaskCustom();
            }
            canvasD.drawBitmap(BITMAP_MASK_CUSTOM_REF.get(), 0.0f, 0.0f, paint);
        }

        return dest;
    }

    /**
     * Create a masked bitmap. Only one mask is created to suppor best
     * performance
     * 
     * @param a_Bitmap Bitmap to be masked, not recycled in the function
     * @return Bitmap masked, new alloacted bitmap (can be collected by the GC)
     */
    public static Bitmap createMaskLargeBitmapCustom(final Bitmap a_Bitmap) {
        // A null input yields null. The output is always BITMAP_LARGE_CUSTOM_WIDTH square, and
        // inputs of other sizes are stretched without keeping their aspect ratio.
        Bitmap dest = null;

        if (a_Bitmap != null) {
            // Resize if needed
            Bitmap src = a_Bitmap;
            if ((a_Bitmap.getWidth() != BITMAP_LARGE_CUSTOM_WIDTH)
                    || (a_Bitmap.getHeight() != BITMAP_LARGE_CUSTOM_WIDTH)) {
                src = Bitmap.createScaledBitmap(a_Bitmap, BITMAP_LARGE_CUSTOM_WIDTH,
                        BITMAP_LARGE_CUSTOM_WIDTH, false);
            }

            // Init
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dest = Bitmap.createBitmap(BITMAP_LARGE_CUSTOM_WIDTH, BITMAP_LARGE_CUSTOM_WIDTH,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvasD = new Canvas(dest);
            if (AppConfig.DEBUG)
                Log
                        .d("MOBILEBACKUP",
                                "ImageTools -  createMaskLargeBitmapCustom, width = "
                                        + canvasD.getWidth() + ", height = "
                                        + canvasD.getHeight());

            // Draw the original bitmap on the destination
            paint.setStyle(Paint.Style.FILL);
            canvasD.drawBitmap(src, 0.0f, 0.0f, paint);
            // Only free the scaled copy, never the caller's bitmap
            if (src != null && src != a_Bitmap) {
                // Happens only after the pixels have been copied into dest by the draw above.
                src.recycle();
            }

            // Keep the destination only where the mask is opaque
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // The mask is rebuilt when it was never made or has been cleared.
            if ((BITMAP_MASK_LARGE_CUSTOM_REF == null)
                    || (BITMAP_MASK_LARGE_CUSTOM_REF.get() == null)) {
                createLargeBitmapMaskCustom();
            }
            canvasD.drawBitmap(BITMAP_MASK_LARGE_CUSTOM_REF.get(), 0.0f, 0.0f, paint);
        }

        return dest;
    }

    /**
     * Create a masked bitmap. Only one mask is created to suppor best
     * performance
     * 
     * @param a_Bitmap Bitmap to be masked, not recycled in the function
     * @return Bitmap masked, new alloacted bitmap (can be collected by the GC)
     */
    public static Bitmap createMaskBitmap60(final Bitmap a_Bitmap) {
        // A null input yields null. The output is always 60x60, and the mask is fetched or rebuilt
        // from the shared cache.
        Bitmap dest = null;

        if (a_Bitmap != null) {
            // Resize if needed
            Bitmap src = a_Bitmap;
            if ((a_Bitmap.getWidth() != 60) || (a_Bitmap.getHeight() != 60)) {
                src = Bitmap.createScaledBitmap(a_Bitmap, 60, 60, false);
            }

            // Init
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvasD = new Canvas(dest);

            // Draw the original bitmap on the destination
            paint.setStyle(Paint.Style.FILL);
            canvasD.drawBitmap(src, 0.0f, 0.0f, paint);

            // Keep the destination only where the mask is opaque
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            if ((BITMAP_MASK_60_REF == null) || (BITMAP_MASK_60_REF.get() == null)) {
                createBitmapMask60();
            }
            canvasD.drawBitmap(BITMAP_MASK_60_REF.get(), 0.0f, 0.0f, paint);
        }

        return dest;
    }

    /**
     * Create a masked bitmap. Only one mask is created to suppor best
     * performance.
     * 
     * @param a_Bitmap Bitmap to be masked, not recycled in the function
     * @return Bitmap masked, new alloacted bitmap (can be collected by the GC)
     */
    public static Bitmap createMaskBitmap54(final Bitmap a_Bitmap) {
        // A null input yields null. The output is always 54x54, and the mask is fetched or rebuilt
        // from the shared cache.
        Bitmap dest = null;

        if (a_Bitmap != null) {
            // Resize if needed
            Bitmap src = a_Bitmap;
            if ((a_Bitmap.getWidth() != 54) || (a_Bitmap.getHeight() != 54)) {
                src = Bitmap.createScaledBitmap(a_Bitmap, 54, 54, false);
            }

            // Init
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvasD = new Canvas(dest);

            // Draw the original bitmap on the destination
            paint.setStyle(Paint.Style.FILL);
            canvasD.drawBitmap(src, 0.0f, 0.0f, paint);

            // Keep the destination only where the mask is opaque
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            if ((BITMAP_MASK_54_REF == null) || BITMAP_MASK_54_REF.get() == null) {
                createBitmapMask54();
            }
            canvasD.drawBitmap(BITMAP_MASK_54_REF.get(), 0.0f, 0.0f, paint);
        }

        return dest;
    }

    /**
     * Create a masked bitmap. Only one mask is created to suppor best
     * performance
     * 
     * @param a_Bitmap Bitmap to be masked, not recycled in the function
     * @return Bitmap masked, new alloacted bitmap (can be collected by the GC)
     */
    public static Bitmap createMaskBitmap128(final Bitmap a_Bitmap) {
        // A null input yields null. The output is always 128x128, and the mask is fetched or
        // rebuilt from the shared cache.
        Bitmap dest = null;

        if (a_Bitmap != null) {
            // Resize if needed
            Bitmap src = a_Bitmap;
            if ((a_Bitmap.getWidth() != 128) || (a_Bitmap.getHeight() != 128)) {
                src = Bitmap.createScaledBitmap(a_Bitmap, 128, 128, false);
            }

            // Init
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvasD = new Canvas(dest);

            // Draw the original bitmap on the destination
            paint.setStyle(Paint.Style.FILL);
            canvasD.drawBitmap(src, 0.0f, 0.0f, paint);

            // Keep the destination only where the mask is opaque
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            if ((BITMAP_MASK_128_REF == null) || (BITMAP_MASK_128_REF.get() == null)) {
                createBitmapMask128();
            }
            canvasD.drawBitmap(BITMAP_MASK_128_REF.get(), 0.0f, 0.0f, paint);
        }

        return dest;
    }

    /**
     * Transform a bitmap into a byte array
     * 
     * @param bitmap The bitmap to transform
     * @param compressFormat the compression format (PNG / JPEG)
     * @param quality between 0 (=max compression) and 100 (=min compression).
     *            Warning : PNG does not support this parameter
     * @return the generated byte array
     */
    public static byte[] bitmapToByteArray(final Bitmap bitmap,
            final Bitmap.CompressFormat compressFormat, final int quality) {
        // bitmap must not be null. The whole encoded image is built in memory before the array is
        // returned.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, baos);
        return baos.toByteArray();
    }

    /**
     * Transform a bitmap into a input stream
     * 
     * @param bitmap The bitmap to transform
     * @param compressFormat the compression format (PNG / JPEG)
     * @param quality between 0 (=max compression) and 100 (=min compression).
     *            Warning : PNG does not support this parameter
     * @return the generated input stream
     */
    public static InputStream bitmapToInputStream(final Bitmap bitmap,
            final Bitmap.CompressFormat compressFormat, final int quality) {
        // The returned stream reads from an in-memory copy of the encoded bytes. Closing it
        // releases nothing beyond that array.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Resize an image to fit the given size. Keep aspect ratio.
     * 
     * @param source Image to resize
     * @param maxWidth max new image width
     * @param maxHeight max new image height
     * @return the new image, or the source if no resizing is needed
     */
    public static Bitmap scaleDown(final Bitmap source, final int maxWidth, final int maxHeight) {
        // source must not be null. Width is checked first: 800x600 with a maximum of 400x400 gives
        // a ratio of 2.0 and a size of 400x300. Height is then checked on the resulting size:
        // 300x600 gives a ratio of 1.5 and a size of 200x400.
        Bitmap result = null;

        // Check width and height
        int newWidth = source.getWidth();
        int newHeight = source.getHeight();
        if (newWidth > maxWidth) {
            final double aspectRatio = (double) source.getWidth() / maxWidth;
            newWidth = maxWidth;
            newHeight = (int) (source.getHeight() / aspectRatio);
        }
        if (newHeight > maxHeight) { // check height
            final double aspectRatio = (double) newHeight / maxHeight;
            newWidth = (int) (newWidth / aspectRatio);
            newHeight = maxHeight;
        }

        // When no change is needed, the source instance itself is returned. Callers must then not
        // recycle the result and the source as two separate bitmaps.
        if (newWidth != source.getWidth() || newHeight != source.getHeight()) {
            // Resize the image
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP", "ImageTools - resizing image to " + newWidth + "x"
                        + newHeight);
            }
            result = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        } else {
            result = source;
        }

        return result;
    }

    /**
     * Backward compatible method for creating BitmapDrawable.
     */
    public static BitmapDrawable createBitmapDrawable(final Context a_Context,
            final Bitmap a_Bitmap) {
        // Any failure, including an unparsable SDK string or a reflective error, is printed and
        // yields null.
        BitmapDrawable drawable = null;

        // Try to get the constructor with resources first (api >= 4)
        try {
            // The platform exposes the SDK level here as a string, so it is parsed before the
            // comparison.
            if (Integer.parseInt(Build.VERSION.SDK) > 3) {
                final Constructor<BitmapDrawable> constructor = BitmapDrawable.class
                        .getConstructor(new Class[] {
                                Resources.class, Bitmap.class
                        });
                drawable = constructor.newInstance(new Object[] {
                        a_Context.getResources(), a_Bitmap
                });
            } else {
                // Simply make the default one (the resources constructor is
                // not available before sdk 4).
                final Constructor<BitmapDrawable> constructor = BitmapDrawable.class
                        .getConstructor(new Class[] {
                            Bitmap.class
                        });
                drawable = constructor.newInstance(new Object[] {
                    a_Bitmap
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return drawable;
    }

    /**
     * Retry decoding a bitmap input stream with a sample size higher > 1 to be
     * able to read bigger images.
     * 
     * @param inputStream The input stream containing bitmap data
     * @return The decoded bitmap
     * @throws OutOfMemoryError Thrown if OOM and decoding cannot find good
     *             enough sample size
     */
    public static Bitmap retryDecodeStream(final InputStream inputStream) {
        // Each OutOfMemoryError raises inSampleSize by one, starting from 1. An error at 10 is
        // rethrown, so there are at most ten attempts. A null from the decoder, meaning unreadable
        // data, is returned without retrying.
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        Bitmap bitmap = null;

        if (inputStream.markSupported()) {
            // The mark stays valid however many bytes the decoder reads before a reset.
            // A failed reset is logged and the retry still goes ahead.
            inputStream.mark(Integer.MAX_VALUE);
        }

        boolean retryDecoding = true;
        while (retryDecoding) {
            retryDecoding = false;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
            } catch (OutOfMemoryError e) {
                if (opts.inSampleSize == 10) {
                    Log.e("MOBILEBACKUP", TAG + "Too many tries, giving up", e);
                    throw e;
                }

                // Set next sample size
                retryDecoding = true;
                // Collect, run pending finalizers, then collect again, so memory freed by
                // finalizers is available before the next, smaller decode.
                System.gc();
                System.runFinalization();
                System.gc();
                opts.inSampleSize++;

                Log.w("MOBILEBACKUP", TAG + "Image is too big, trying with opts.inSampleSize="
                        + opts.inSampleSize, e);

                // reset input stream
                if (inputStream.markSupported()) {
                    try {
                        inputStream.reset();
                    } catch (IOException ioe) {
                        Log.w("MOBILEBACKUP", TAG + "Couldn't reset inputstream", ioe);
                    }
                } else {
                    // Without mark support, the first OutOfMemoryError ends in a null return
                    // instead of a throw.
                    Log.e("MOBILEBACKUP", TAG
                            + "Mark is not supported for this inpustream, cannot retry: giving up");
                    retryDecoding = false;
                    bitmap = null;
                }
            }
        }

        return bitmap;
    }

    /**
     * Retry decoding a bitmap file with a sample size higher > 1 to be able to
     * read bigger images.
     * 
     * @param filename The file containing bitmap data
     * @return The decoded bitmap
     * @throws OutOfMemoryError Thrown if OOM and decoding cannot find good
     *             enough sample size
     */
    public static Bitmap retryDecodeFile(final String filename) {
        // Same retry scheme as retryDecodeStream, with the same limit of ten attempts. Each
        // attempt decodes the named file from its start, so no mark is needed.
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        Bitmap bitmap = null;

        boolean retryDecoding = true;
        while (retryDecoding) {
            retryDecoding = false;
            try {
                bitmap = BitmapFactory.decodeFile(filename, opts);
            } catch (OutOfMemoryError e) {
                if (opts.inSampleSize == 10) {
                    Log.e("MOBILEBACKUP", TAG + "Too many tries, giving up", e);
                    throw e;
                }

                // Set next sample size
                retryDecoding = true;
                System.gc();
                System.runFinalization();
                System.gc();
                opts.inSampleSize++;

                Log.w("MOBILEBACKUP", TAG + "Image is too big, trying with opts.inSampleSize="
                        + opts.inSampleSize, e);
            }
        }

        return bitmap;
    }

    /**
     * Retry decoding a bitmap byte table with a sample size higher > 1 to be
     * able to read bigger images.
     * 
     * @param a_Data The byte table containing image data
     * @param a_Offset The offset from which bitmap begins
     * @param a_Length The length of bitmap data
     * @return The decoded bitmap
     * @throws OutOfMemoryError Thrown if OOM and decoding cannot find good
     *             enough sample size
     */
    public static Bitmap retryDecodeByteArray(final byte[] a_Data, final int a_Offset,
            final int a_Length) {
        // Same retry scheme as retryDecodeStream. Each attempt reads the array again from
        // a_Offset, so nothing needs resetting.
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        Bitmap bitmap = null;

        boolean retryDecoding = true;
        while (retryDecoding) {
            retryDecoding = false;
            try {
                bitmap = BitmapFactory.decodeByteArray(a_Data, a_Offset, a_Length, opts);
            } catch (OutOfMemoryError e) {
                if (opts.inSampleSize == 10) {
                    Log.e("MOBILEBACKUP", TAG + "Too many tries, giving up", e);
                    throw e;
                }

                // Set next sample size
                retryDecoding = true;
                System.gc();
                System.runFinalization();
                System.gc();
                opts.inSampleSize++;

                Log.w("MOBILEBACKUP", TAG + "Image is too big, trying with opts.inSampleSize="
                        + opts.inSampleSize, e);
            }
        }

        return bitmap;
    }

    /**
     * Retry decoding a bitmap Uri with a sample size higher > 1 to be able to
     * read bigger images.
     * 
     * @param contentResolver The content resolver to get the uri
     * @param uri The uri containing bitmap data
     * @return The decoded bitmap
     * @throws OutOfMemoryError Thrown if OOM and decoding cannot find good
     *             enough sample size
     */
    public static Bitmap retryDecodeUri(final ContentResolver contentResolver, final Uri uri)
            throws FileNotFoundException {
        // Same retry scheme as retryDecodeStream, with the same limit of ten attempts.
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        Bitmap bitmap = null;

        boolean retryDecoding = true;
        while (retryDecoding) {
            retryDecoding = false;
            try {
                // A new stream is opened for each attempt, so every decode starts at the first
                // byte. A FileNotFoundException from opening the uri propagates to the caller.
                final InputStream imageStream = contentResolver.openInputStream(uri);
                try {
                    bitmap = BitmapFactory.decodeStream(imageStream, null, opts);
                } finally {
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        } catch (IOException ioe) {
                            Log.w("MOBILEBACKUP", TAG + "Couldn't close inputstream", ioe);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                if (opts.inSampleSize == 10) {
                    Log.e("MOBILEBACKUP", TAG + "Too many tries, giving up", e);
                    throw e;
                }

                // Set next sample size
                retryDecoding = true;
                System.gc();
                System.runFinalization();
                System.gc();
                opts.inSampleSize++;

                Log.w("MOBILEBACKUP", TAG + "Image is too big, trying with opts.inSampleSize="
                        + opts.inSampleSize, e);
            }
        }

        return bitmap;
    }
}
