/*
 * Glide transformation that shapes images with a custom mask, optionally blurred, through
 * ImageLoaderHelper.makeCustomMaskedBitmap, using either Glide's requested size or a fixed
 * override. Configuration comes through setters before use, and getId combines mask, blur flag and
 * size into the cache key.
 */
package ru.beltabex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class MaskedBitmapGlideTransformation extends BitmapTransformation {

    private int borderWidth;
    private Integer borderColor;
    /**
     * Shape applied to the image; its default toString, which identifies the object, goes into the
     * cache key.
     */
    private Bitmap customMaskBitmap;

    /**
     * Only positive values override; -1 or 0 falls back to Glide's outWidth and outHeight.
     */
    private int overrideWidth = -1;
    private int overrideHeight = -1;
    /**
     * Passed to the helper to request a blurred result; it is also part of the cache key, so
     * blurred and plain results are cached apart.
     */
    private boolean appendBlur = false;

    public MaskedBitmapGlideTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Unlike the circle variant, this uses the pool Glide passes in for bitmap reuse.
        return ImageLoaderHelper.getInstance().makeCustomMaskedBitmap(toTransform,
                  overrideWidth > 0 ? overrideWidth : outWidth, overrideHeight > 0 ? overrideHeight : outHeight,
                                                 customMaskBitmap, appendBlur, pool);
    }

    @Override
    public String getId() {
        // The cache key names the mask, blur and size.
        return "ru.loveplanet.backend.image.MaskedBitmapGlideTransformation" + customMaskBitmap + "," + appendBlur
                + "," + overrideWidth + "x" + overrideHeight;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setCustomMaskBitmap(Bitmap maskBitmap) {
        this.customMaskBitmap = maskBitmap;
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

    public void setAppendBlur(boolean appendBlur) {
        this.appendBlur = appendBlur;
    }
}
