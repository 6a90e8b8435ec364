/*
 * Glide transformation that crops images into a circle by delegating to
 * ImageLoaderHelper.makeCircleBitmap with a configurable border width and color, optional overlay
 * and optional fixed size. The setters must be called before Glide applies it, and getId folds all
 * of them into the cache key so differently configured instances do not share cached results.
 */
package ru.beltabex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import ru.beltabex.app.ChocoApplication;

public class CircledBitmapGlideTransformation extends BitmapTransformation {

    private int borderWidth;
    private Bitmap overlayBitmap;
    /**
     * Nullable; passed through unchanged to the helper.
     */
    private Integer borderColor;

    /**
     * Only positive values override; with -1 or 0 the size Glide requests is used, e.g.
     * overrideWidth 120 and outWidth 300 gives 120.
     */
    private int overrideWidth = -1;
    private int overrideHeight = -1;

    public CircledBitmapGlideTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Bitmaps come from Glide's application-wide pool fetched through the app instance, not
        // from the pool argument.
        return ImageLoaderHelper.getInstance().makeCircleBitmap(toTransform, borderWidth, borderColor, overrideWidth > 0 ? overrideWidth : outWidth, overrideHeight > 0 ? overrideHeight : outHeight, overlayBitmap, Glide.get(ChocoApplication.getInstance()).getBitmapPool());
    }

    /**
     * The overlay appears through its default toString, which identifies the object, so two
     * distinct overlay bitmaps give distinct keys even with the same pixels.
     */
    @Override
    public String getId() {
        // Glide uses this id as a cache key, so it names the border, overlay and size.
        return "ru.loveplanet.backend.image.CircledBitmapGlideTransformation" + borderWidth + "," + borderColor
                + "," + overlayBitmap + "," + overrideWidth + "x" + overrideHeight;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    public void setBorderColor(Integer borderColor) {
        this.borderColor = borderColor;
    }

    public void setOverrideWidth(int overrideWidth) {
        this.overrideWidth = overrideWidth;
    }

    public void setOverrideHeight(int overrideHeight) {
        this.overrideHeight = overrideHeight;
    }
}
