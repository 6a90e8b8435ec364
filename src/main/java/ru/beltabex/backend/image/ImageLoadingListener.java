/*
 * Callbacks for the start, failure and completion of a Glide image load into a view, keyed by
 * image URI.
 */
package ru.beltabex.backend.image;

import android.view.View;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);
    void onLoadingFailed(String imageUri, View view);
    void onLoadingComplete(String imageUri, View view, GlideDrawable loadedImage);
}
