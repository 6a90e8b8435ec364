/*
 * Glide transformation that scales images through ImageLoaderHelper.makeFittedBitmap to either
 * Glide's requested size or a fixed override size, with the override recorded in the cache key.
 */
package ru.beltabex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class FittedBitmapGlideTransformation extends BitmapTransformation {

   /**
    * Unlike the circle and mask variants, zero counts as an override here: overrideWidth 0 passes
    * 0 to the helper, and only negative values fall back to outWidth.
    */
   private int overrideWidth = -1;
   private int overrideHeight = -1;

   public FittedBitmapGlideTransformation(Context context) {
      super(context);
   }

   @Override
   protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
       return ImageLoaderHelper.getInstance().makeFittedBitmap(toTransform, overrideWidth >= 0 ? overrideWidth : outWidth, overrideHeight >= 0 ? overrideHeight : outHeight);
   }

   @Override
   public String getId() {
      // The cache key names the override size.
      return "ru.loveplanet.backend.image.FittedBitmapGlideTransformation" + overrideWidth + "x" + overrideHeight;
   }

   public void setOverrideWidth(int overrideWidth) {
       this.overrideWidth = overrideWidth;
   }

   public void setOverrideHeight(int overrideHeight) {
       this.overrideHeight = overrideHeight;
   }
}
