/*
 * Loads images into ImageViews through Glide and builds the bitmaps used as avatar stubs and image
 * effects. The avatar and load methods set up a transformation or a stub, then call one of the two
 * loadAndDisplayImage overloads. Those overloads build the Glide request, retry failed loads a
 * limited number of times, and report progress to an ImageLoadingListener. The shared instance
 * decodes the male, female and photo stub bitmaps once and reuses them. Circle, masked, fitted and
 * blurred bitmaps come from the helper methods lower down. Sized and mosaic avatar URLs are
 * rewritten with a token that getUrl derives from the user id and the requested size.
 */
package ru.beltabex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.net.SocketTimeoutException;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.util.vending.Base64;

/**
 * Обертка над загрузчиком картинок Glide
 */
public class ImageLoaderHelper implements GlideModule {

    /**
     * Shared instance, set either by getInstance or by the first constructor that runs while it is
     * still null.
     */
    private static ImageLoaderHelper mSingleton = null;

    /**
     * Number of attempts each load gets. A request starts with this count, and each retry passes
     * it on reduced by one, so a load runs at most five times.
     */
    public static final int DEFAULT_RETRY_COUNT = 5;
    /**
     * Cross-fade length handed to callers as a default duration; the methods here only read the
     * crossFadeDuration they are given.
     */
    public static final int DEFAULT_FADE_DURABILITY = 300;

    public static final int DEFAULT_RES_MALE = R.drawable.stub_default_user_male;
    public static final int DEFAULT_RES_FEMALE = R.drawable.stub_default_user_female;
    public static final int DEFAULT_RES_PHOTO = R.drawable.stub_default_photo;

    /**
     * Stub images filled in only by the constructor that becomes the singleton. The bitmaps are
     * shared, so nothing here may recycle them.
     */
    private Drawable defaultMaleStubDrawable;
    private Drawable defaultFemaleStubDrawable;
    private Drawable defaultPhotoStubDrawable;
    public Bitmap defaultMaleStubBitmap;
    public Bitmap defaultFemaleStubBitmap;
    public Bitmap defaultPhotoStubBitmap;

    /**
     * Resolved colour value for the star avatar frame, written once by the first instance's
     * constructor; AVATAR_STAR_COLOR is only the resource id it is read from.
     */
    public static int avatarStarColor = 0;
    public static final int AVATAR_STAR_COLOR = R.color.orange;

    private static final String TAG = "ImageLoader";

    /**
     * Lazily creates the instance under the class lock, so concurrent first calls still build only
     * one object.
     */
    public static synchronized ImageLoaderHelper getInstance() {
        if (mSingleton == null) {
            mSingleton = new ImageLoaderHelper();
        }
        return mSingleton;
    }

    /**
     * Both GlideModule hooks are empty, so Glide keeps its default builder options and components.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    /**
     * Only the constructor that finds no singleton decodes the stubs and sets the star colour. Any
     * later instance keeps null stub fields and leaves avatarStarColor as it was.
     */
    public ImageLoaderHelper() {
        if (mSingleton == null) {
            mSingleton = this;

            defaultMaleStubBitmap = BitmapFactory.decodeResource(ChocoApplication.getInstance().getResources(),
                    DEFAULT_RES_MALE);
            defaultFemaleStubBitmap = BitmapFactory.decodeResource(ChocoApplication.getInstance().getResources(),
                    DEFAULT_RES_FEMALE);
            defaultPhotoStubBitmap = BitmapFactory.decodeResource(ChocoApplication.getInstance().getResources(),
                    DEFAULT_RES_PHOTO);
            defaultMaleStubDrawable = new BitmapDrawable(ChocoApplication.getInstance().getResources(),
                    defaultMaleStubBitmap);
            defaultFemaleStubDrawable = new BitmapDrawable(ChocoApplication.getInstance().getResources(),
                    defaultFemaleStubBitmap);
            defaultPhotoStubDrawable = new BitmapDrawable(ChocoApplication.getInstance().getResources(),
                    defaultPhotoStubBitmap);

            // Stored as a resolved ARGB value rather than a resource id, because makeCircleBitmap
            // passes it straight to Paint.setColor.
            avatarStarColor = ChocoApplication.getInstance().getResources().getColor(AVATAR_STAR_COLOR);
        }
    }

    /**
     * Starts a Glide load of url into imageView, or preloads it into the cache when imageView is
     * null. It returns Glide's target, or null when url is null or empty, in which case the stub
     * resource is shown at once. A stubResId of zero or less means no placeholder is set.
     */
    public Target<GlideDrawable> loadAndDisplayImage(final String url, final ImageView imageView, final int stubResId,
            final boolean cacheInMemory, final int crossFadeDuration, final BitmapTransformation bitmapTransformation,
            final ImageLoadingListener listener, final int failCount) {

        Target<GlideDrawable> loadingToTarget = null;

        if (url != null && !url.isEmpty()) {

            // The request is tied to the application context rather than to an activity, so Glide
            // does not pause or clear it with an activity's lifecycle.
            final DrawableRequestBuilder grb = Glide.with(ChocoApplication.getInstance()).load(url);
            if (stubResId > 0) {
                grb.placeholder(stubResId);
            }
            // cacheInMemory false skips Glide's memory cache. The disk cache keeps the downloaded
            // source data rather than transformed results, so each transformation is reapplied
            // from the cached original.
            grb.skipMemoryCache(!cacheInMemory);
            grb.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            // A positive duration cross-fades from the placeholder; zero or less turns animation
            // off entirely.
            if (crossFadeDuration > 0) {
                grb.crossFade(crossFadeDuration);
            } else {
                grb.dontAnimate();
            }
            // The listener retries failures and forwards outcomes to the caller's
            // ImageLoadingListener. Glide calls it on the main thread, which is why the Handler
            // created inside it works.
            grb.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    Log.v("TEST", "retry to get image!:" + failCount + " target:" + target + " url:" + url + " e:" + e);
                    // I/O errors other than timeouts are not retried
                    if (e == null || e instanceof SocketTimeoutException || !(e instanceof IOException)) {
                        // Example with failCount 5: the first failure schedules a call with 4, and
                        // so on down to 1. At 1 the difference is 0, so no retry is made and
                        // onLoadingFailed is reported instead.
                        if (failCount - 1 > 0) {
                            // The failed request is captured now so the delayed task can check
                            // that the same request is still in its failed state before loading
                            // again.
                            final Request failed = target.getRequest();
                            // The retry runs half a second later on the looper of the thread that
                            // called onException.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A view bound to another image meanwhile has cleared the
                                    // failed request, and is left to that image.
                                    if (failCount - 1 > 0 && failed.isFailed()) {
                                        loadAndDisplayImage(url, imageView, stubResId, cacheInMemory, crossFadeDuration,
                                                bitmapTransformation, listener, failCount - 1);
                                    }
                                }
                            }, 500);
                        } else if (listener != null) {
                            listener.onLoadingFailed(url, imageView);
                        }
                        // Returning true tells Glide the failure is handled, so the target's own
                        // failure handling is skipped. Non-timeout I/O errors fall through to
                        // onLoadingFailed and false.
                        return true;
                    }
                    // Reached only for I/O errors other than socket timeouts: the failure is
                    // reported once, without retries.
                    if (listener != null) {
                        listener.onLoadingFailed(url, imageView);
                    }
                    // Returning false lets Glide's target run its own failure handling.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                        boolean isFromMemoryCache, boolean isFirstResource) {
                    if (listener != null) {
                        listener.onLoadingComplete(url, imageView, resource);
                    }
                    // Returning false lets Glide set the resource on the target as usual, after
                    // the caller has been told it is ready.
                    return false;
                }
            });

            // The transformation is applied to the decoded bitmap before display; with none,
            // Glide's default fitting for the ImageView applies.
            if (bitmapTransformation != null) {
                grb.transform(bitmapTransformation);
            }
            // onLoadingStarted fires before the request is submitted, so a memory-cache hit can
            // only report completion after it.
            if (listener != null) {
                listener.onLoadingStarted(url, imageView);
            }
            // With a view the load replaces any earlier request on that view. Without one, preload
            // only warms the cache and nothing is displayed.
            if (imageView != null) {
                loadingToTarget = grb.into(imageView);
            } else {
                loadingToTarget = grb.preload();
            }
        } else {
            // An empty or null url never reaches Glide; the stub resource is set directly, with no
            // listener callbacks.
            imageView.setImageResource(stubResId);
        }

        return loadingToTarget;
    }

    /**
     * Same flow as the resource-id overload, but the placeholder and the empty-url fallback are a
     * Drawable, and a null drawable means no placeholder.
     */
    public Target<GlideDrawable> loadAndDisplayImage(final String url, final ImageView imageView, final Drawable stubResDrawable,
            final boolean cacheInMemory, final int crossFadeDuration, final BitmapTransformation bitmapTransformation,
            final ImageLoadingListener listener, final int failCount) {

        Target<GlideDrawable> loadingToTarget = null;

        if (url != null && !url.isEmpty()) {

            final DrawableRequestBuilder grb = Glide.with(ChocoApplication.getInstance())
                    .load(url);
            if (stubResDrawable != null) {
                grb.placeholder(stubResDrawable);
            }
            grb.skipMemoryCache(!cacheInMemory);
            grb.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            if (crossFadeDuration > 0) {
                grb.crossFade(crossFadeDuration);
            } else {
                grb.dontAnimate();
            }
            grb.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    Log.v("TEST", "retry to get image!:" + failCount + " target:" + target + " url:" + url + " e:" + e);
                    // I/O errors other than timeouts are not retried
                    if (e == null || e instanceof SocketTimeoutException || !(e instanceof IOException)) {
                        // Same retry countdown as above. Every branch of this listener ends by
                        // returning false, so Glide's target also sees each failure, including
                        // those about to be retried.
                        if (failCount - 1 > 0) {
                            final Request failed = target.getRequest();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (failCount - 1 > 0 && failed.isFailed()) {
                                        loadAndDisplayImage(url, imageView, stubResDrawable, cacheInMemory, crossFadeDuration,
                                                bitmapTransformation, listener, failCount - 1);
                                    }
                                }
                            }, 500);
                        } else if (listener != null) {
                            listener.onLoadingFailed(url, imageView);
                        }
                    } else if (listener != null) {
                        listener.onLoadingFailed(url, imageView);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                        boolean isFromMemoryCache, boolean isFirstResource) {
                    if (listener != null) {
                        listener.onLoadingComplete(url, imageView, resource);
                    }
                    return false;
                }
            });

            if (bitmapTransformation != null) {
                grb.transform(bitmapTransformation);
            }
            if (listener != null) {
                listener.onLoadingStarted(url, imageView);
            }
            if (imageView != null) {
                loadingToTarget = grb.into(imageView);
            } else {
                loadingToTarget = grb.preload();
            }
        } else {
            // A null or empty url shows the given drawable immediately; a null drawable clears the
            // view.
            imageView.setImageDrawable(stubResDrawable);
        }

        return loadingToTarget;
    }

    /**
     * Shows a user's avatar unchanged, marking star users with a frame made from padding and a
     * background colour instead of drawing a border into the bitmap.
     */
    public Target<GlideDrawable> setNormalAvatar(AbstractUser user, ImageView imageView, final int crossFadeDuration,
            final boolean cacheInMemory, ImageLoadingListener taskListener) {
        // For star users the padding equals the border width, so the orange background shows as a
        // ring of that width around the image.
        int borderWidth = ChocoApplication.getInstance().getBorderWidth();
        if (user.isStar) {
            imageView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
            imageView.setBackgroundResource(R.color.orange);
        } else {
            imageView.setPadding(0, 0, 0, 0);
            imageView.setBackgroundResource(R.color.white);
        }
        // A gender of "M" picks the male stub; any other value, including null, picks the female
        // stub.
        return loadAndDisplayImage(user.getAvatar(), imageView,
                "M".equals(user.gender) ? DEFAULT_RES_MALE : DEFAULT_RES_FEMALE,
                cacheInMemory, crossFadeDuration, null, taskListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Loads a user's avatar cropped to a circle at the requested size. The stub is put through the
     * same circle drawing, so the placeholder matches the final shape, border and overlay.
     */
    public Target<GlideDrawable> setCircleAvatar(AbstractUser user, ImageView imageView, final boolean cacheInMemory,
            final int desiredWidth, final int desiredHeight, final Bitmap overlayBitmap, final boolean allowFrame, 
            final int crossFadeDuration, String customAvatarURL, ImageLoadingListener taskListener) {
        // A border is drawn only when the frame is allowed and the user is a star. Otherwise the
        // width is 0 and the colour null, and makeCircleBitmap then skips the ring.
        final int borderWidth = allowFrame && user != null && user.isStar ? ChocoApplication.getInstance().getBorderWidth() : 0;
        final Integer borderColor = allowFrame && user != null && user.isStar ? avatarStarColor : null;

        final CircledBitmapGlideTransformation transform = new CircledBitmapGlideTransformation(ChocoApplication.getInstance());
        transform.setBorderColor(borderColor);
        transform.setBorderWidth(borderWidth);
        transform.setOverlayBitmap(overlayBitmap);
        transform.setOverrideWidth(desiredWidth);
        transform.setOverrideHeight(desiredHeight);

        int defaultRes = getDefaultResId(user);
        // The stub is built from the shared stub bitmaps on every call. makeCircleBitmap recycles
        // only the scaled copies it makes, never these shared bitmaps.
        BitmapDrawable stub = new BitmapDrawable(ChocoApplication.getInstance().getResources(),
                makeCircleBitmap(getDefaultResBitmap(defaultRes), borderWidth,
                        borderColor, desiredWidth, desiredHeight, overlayBitmap,
                        Glide.get(ChocoApplication.getInstance()).getBitmapPool()));
        // customAvatarURL takes priority over the user's own avatar. A null user gives a null url,
        // so only the stub is shown.
        String imageURL = user != null ? (customAvatarURL != null ? customAvatarURL : user.getAvatar()) : null;
        return loadAndDisplayImage(imageURL, imageView, stub,
                cacheInMemory, crossFadeDuration, transform, taskListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Like setCircleAvatar, but it asks for a mosaic version of the avatar by rewriting its URL
     * with a size and grain token. The stub comes from the given defaultRes rather than from the
     * user's gender.
     */
    public Target<GlideDrawable> setCircleMozaicAvatar(AbstractUser user, ImageView imageView, final boolean cacheInMemory,
            final int desiredWidth, final int desiredHeight, final Bitmap overlayBitmap, final boolean allowFrame,
            final int crossFadeDuration, final int defaultRes, final int mozaicGrainSize, ImageLoadingListener taskListener) {
        final int borderWidth = allowFrame && user != null && user.isStar ? ChocoApplication.getInstance().getBorderWidth() : 0;
        final Integer borderColor = allowFrame && user != null && user.isStar ? avatarStarColor : null;

        // Unlike setCircleAvatar, the stub resource is decoded fresh on every call instead of
        // reusing the cached stub bitmaps.
        BitmapDrawable stub = new BitmapDrawable(ChocoApplication.getInstance().getResources(),
                makeCircleBitmap(BitmapFactory.decodeResource(ChocoApplication.getInstance().getResources(), defaultRes), borderWidth,
                        borderColor, desiredWidth, desiredHeight, overlayBitmap,
                        Glide.get(ChocoApplication.getInstance()).getBitmapPool()));

        // With a null user the url stays empty, so loadAndDisplayImage shows only the stub.
        String imageURL = "";
        if (user != null) {
            imageURL = user.avatarURL;
            // Example: 100 by 100 with a grain of 8 dp that convertDPtoPX turns into 16 gives the
            // prefix "100x100|cm16" before getUrl encodes it.
            String prefix = desiredWidth + "x" + desiredHeight + "|cm" +
                    ChocoApplication.getInstance().convertDPtoPX(mozaicGrainSize);
            String encodedURL = getUrl(user.uid, prefix);
            // The raw avatarURL field is used here rather than getAvatar, and the encoded token is
            // fitted in at "@" by ChocoApplication.replaceFromEnd.
            imageURL = ChocoApplication.replaceFromEnd(imageURL, "@", encodedURL);
        }

        final CircledBitmapGlideTransformation transform = new CircledBitmapGlideTransformation(ChocoApplication.getInstance());
        transform.setBorderColor(borderColor);
        transform.setBorderWidth(borderWidth);
        transform.setOverlayBitmap(overlayBitmap);
        transform.setOverrideWidth(desiredWidth);
        transform.setOverrideHeight(desiredHeight);
        return loadAndDisplayImage(imageURL, imageView, stub,
                cacheInMemory, crossFadeDuration, transform, taskListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Loads any url as a circle with the caller's own border settings; a null borderColor gives no
     * ring.
     */
    public Target<GlideDrawable> loadCircleImage(final String url, final ImageView imageView, final int borderWidth,
            Integer borderColor, final boolean cacheInMemory, final int desiredWidth, final int desiredHeight, 
            final Bitmap overlayBitmap, final int crossFadeDuration, ImageLoadingListener taskListener) {
        final CircledBitmapGlideTransformation transform = new CircledBitmapGlideTransformation(ChocoApplication.getInstance());
        transform.setBorderColor(borderColor);
        transform.setBorderWidth(borderWidth);
        transform.setOverlayBitmap(overlayBitmap);
        transform.setOverrideWidth(desiredWidth);
        transform.setOverrideHeight(desiredHeight);

        // A stub id of 0 means no placeholder during the load.
        return loadAndDisplayImage(url, imageView, 0, cacheInMemory, crossFadeDuration, transform, taskListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Circle load with the transformation's default settings. The request is always kept in the
     * memory cache, and the placeholder follows the user's gender, or the photo stub for a null
     * user.
     */
    public Target<GlideDrawable> loadCircleImageDom2(final String url, final ImageView imageView, final AbstractUser user,
            final int crossFadeDuration, ImageLoadingListener taskListener) {
        final CircledBitmapGlideTransformation transform = new CircledBitmapGlideTransformation(ChocoApplication.getInstance());

        int defaultRes = getDefaultResId(user);
        return loadAndDisplayImage(url, imageView, defaultRes, true,
                crossFadeDuration, transform, taskListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Loads url through a masked transformation configured with the given mask, target size and
     * blur flag.
     */
    public Target<GlideDrawable> loadCustomMaskedImage(final String url, final ImageView imageView, int defaultRes,
            final boolean cacheInMemory, final int desiredWidth, final int desiredHeight, final Bitmap maskBitmap,
            final int crossFadeDuration, ImageLoadingListener taskListener, boolean appendBlur) {

        final MaskedBitmapGlideTransformation transform = new MaskedBitmapGlideTransformation(ChocoApplication.getInstance());
        transform.setCustomMaskBitmap(maskBitmap);
        transform.setOverrideWidth(desiredWidth);
        transform.setOverrideHeight(desiredHeight);
        transform.setAppendBlur(appendBlur);

        return loadAndDisplayImage(url, imageView, defaultRes, cacheInMemory,
                crossFadeDuration, transform, taskListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Loads url scaled by the fitted transformation to the given size settings.
     */
    public Target<GlideDrawable> loadFittedImage(final String url, final ImageView imageView,  
            int defaultRes, final boolean cacheInMemory, final int desiredWidth, final int desiredHeight,
            final int crossFadeDuration, ImageLoadingListener taskListener) {

        final FittedBitmapGlideTransformation transform = new FittedBitmapGlideTransformation(ChocoApplication.getInstance());
        transform.setOverrideWidth(desiredWidth);
        transform.setOverrideHeight(desiredHeight);
        return loadAndDisplayImage(url, imageView, defaultRes, cacheInMemory,
                crossFadeDuration, transform, taskListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Draws originalBitmap, optionally blurred, centred on a desiredWidth by desiredHeight canvas
     * and keeps only the pixels the mask covers. A null or recycled source returns null.
     */
    protected Bitmap makeCustomMaskedBitmap(Bitmap originalBitmap, final int desiredWidth, final int desiredHeight,
            Bitmap customMaskBitmap, boolean appendBlur, BitmapPool bitmapPool) {
        Bitmap output = null;
        try {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {

                // Example: desired 400 by 400 first shrinks the source to 100 by 100, copies it
                // into ARGB_8888 to match the blur's four-byte pixel format, and blurs it. The
                // later blur call blurs that result a second time.
                if (appendBlur) {
                    // Blur a quarter-size copy first; if that runs out of memory, blur the original instead
                    Bitmap blurSource = originalBitmap;
                    try {
                        Bitmap bitmapTT = Bitmap.createScaledBitmap(originalBitmap, desiredWidth / 4,
                                desiredHeight / 4, true);

                        Bitmap bitmapT = Bitmap.createBitmap(bitmapTT.getWidth(), bitmapTT.getHeight(),
                                Bitmap.Config.ARGB_8888);

                        Canvas mCanvas = new Canvas(bitmapT);
                        mCanvas.drawBitmap(bitmapTT, 0f, 0f, null);
                        bitmapTT.recycle();

                        blurSource = blur(bitmapT, DEFAULT_BLUR_RADIUS);
                        bitmapT.recycle();
                    } catch (OutOfMemoryError e) {
                    }
                    // When the quarter-size step ran out of memory, blurSource is still the full
                    // original, so the original is blurred once at full size.
                    originalBitmap = blur(blurSource, DEFAULT_BLUR_RADIUS);
                }

                // The source is enlarged only when it is smaller than the target in some
                // dimension. A larger source is drawn unscaled and centred, so its edges are
                // cropped.
                float factor = 1.0f;
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();
                boolean needRecycle = false;
                if (desiredWidth > 0 && desiredHeight > 0 && (desiredWidth > width || desiredHeight > height)) {
                    if (height > width) {
                        // The scale is chosen from the shorter side. Example: 200 by 300 into 400
                        // by 400 has height greater than width, so the factor is 400 / 200 = 2,
                        // giving 400 by 600.
                        factor = 100.0f * desiredWidth / width / 100.0f;
                    } else {
                        factor = 100.0f * desiredHeight / height / 100.0f;
                    }
                    originalBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * factor),
                            (int) (originalBitmap.getHeight() * factor), false);
                    needRecycle = true;
                }

                // Reuses a pooled bitmap of the exact size and config when Glide's pool has one,
                // and allocates only if the pool returns null.
                output = bitmapPool.get(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
                if (output == null) {
                    output = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
                }

                Canvas mCanvas = new Canvas(output);
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // DST_IN keeps the pixels already drawn only where the mask has alpha, scaled by
                // that alpha, so drawing the mask second cuts the image to its shape.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                // Centring offsets can be negative. In the 400 by 600 example the image is drawn
                // at (0, -100), so 100 pixels are cut from the top and from the bottom.
                mCanvas.drawBitmap(originalBitmap, (desiredWidth - originalBitmap.getWidth()) / 2,
                        (desiredHeight - originalBitmap.getHeight()) / 2, null);
                if (customMaskBitmap != null) mCanvas.drawBitmap(customMaskBitmap, 0f, 0f, paint);

                if (needRecycle) {
                    originalBitmap.recycle();
                }

            } else {
                Log.e("TEST", "makeCircleBitmap: bitmap is null");
            }

        } catch (OutOfMemoryError e) {
            // When memory runs out, the bitmap currently held in originalBitmap is returned as the
            // result, without the mask.
            System.gc();
            output = originalBitmap;
        }

        return output;
    }

    /**
     * Scales originalBitmap to the desired width, optionally draws an overlay over it, and paints
     * it as a disc on a desiredWidth by desiredHeight bitmap, with an optional ring of
     * borderColor. A null source returns null.
     */
    public Bitmap makeCircleBitmap(Bitmap originalBitmap, int borderWidth, Integer borderColor, 
            int desiredWidth, int desiredHeight, Bitmap overlayBitmap, BitmapPool bitmapPool) {
        Bitmap output = null;
        try {
            if (originalBitmap != null) {

                float factor = 1.0f;
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();
                boolean needRecycle = false;
                // With no positive target size the source is used at its own size, and width and
                // height keep the source's dimensions.
                if (desiredWidth > 0 && desiredHeight > 0) {
                    // Scaling uses the width only. Example: 100 by 150 into 200 by 200 gives a
                    // factor of 2 and a 200 by 300 bitmap, whose lower part falls outside the
                    // circle.
                    factor = 100.0f * desiredWidth / width / 100.0f;
                    Bitmap source = originalBitmap;
                    originalBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * factor),
                            (int) (originalBitmap.getHeight() * factor), true);
                    // At the same size the source itself comes back, and the caller's bitmap (a
                    // shared stub, say) must not be recycled.
                    needRecycle = originalBitmap != source;
                    width = desiredWidth;
                    height = desiredHeight;
                }

                // The overlay is scaled to the target width and drawn at the top-left over a copy
                // of the scaled image. The copy then replaces the image and always belongs to this
                // method.
                if (overlayBitmap != null) {
                    Bitmap bmOverlay = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(),
                            originalBitmap.getConfig());
                    Canvas canvas = new Canvas(bmOverlay); 
                    factor = 100.0f * desiredWidth / overlayBitmap.getWidth() / 100.0f; 
                    Bitmap bOverlay = Bitmap.createScaledBitmap(overlayBitmap, (int) (overlayBitmap.getWidth() * factor), 
                            (int) (overlayBitmap.getHeight() * factor), true); 
                    canvas.drawBitmap(originalBitmap, new Matrix(), null); 
                    canvas.drawBitmap(bOverlay, new Matrix(), null); 
                    if (needRecycle) { 
                        originalBitmap.recycle(); 
                        originalBitmap = null; 
                    } 
                    originalBitmap = bmOverlay; 
                }

                // The bitmap pool is optional; a missing pool or a null result from it leads to a
                // fresh allocation.
                if (bitmapPool != null) {
                    output = bitmapPool.get(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
                }
                if (output == null) {
                    output = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
                }

                // The paint keeps its default fill style, so the border is a filled disc that the
                // image disc later covers except for its outer band.
                final Paint paint = new Paint();
                if (borderWidth > 0) paint.setStrokeWidth(borderWidth);
                if (borderColor != null) paint.setColor(borderColor);
                paint.setAntiAlias(true);
                final Canvas c = new Canvas(output);
                // Example: width 100 with border 4 fills a disc of radius 50, and the image disc
                // on top has radius 46, leaving a 4-pixel ring. Without both a width and a colour,
                // no ring is drawn.
                if (borderWidth > 0 && borderColor != null) {
                    c.drawCircle(width / 2, height / 2, width / 2, paint);
                }

                BitmapShader shader = new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                final Paint shaderPaint = new Paint();
                shaderPaint.setAntiAlias(true);
                shaderPaint.setShader(shader);
                // With CLAMP the shader maps the bitmap from the canvas origin, so the circle
                // shows the top-left desiredWidth square of the scaled image, with edge pixels
                // stretched past its borders.
                c.drawCircle(width / 2, height / 2, width / 2 - borderWidth, shaderPaint);
                // The shader reads the bitmap when drawing, so it is recycled only afterwards.
                if (needRecycle) {
                    originalBitmap.recycle();
                }
            } else {
                Log.e("TEST", "makeCircleBitmap: bitmap is null");
            }
        } catch (OutOfMemoryError e) {
            // When memory runs out, the result is whichever bitmap originalBitmap refers to at
            // that point, with no circle drawn.
            System.gc();
            output = originalBitmap;
        }

        return output;
    }

    /**
     * Returns a copy of the source scaled with its aspect ratio kept, or null for a null source.
     */
    protected Bitmap makeFittedBitmap(Bitmap originalBitmap, int desiredWidth, int desiredHeight) {
        if (originalBitmap == null) {
            Log.e("TEST", "makeFittedBitmap: bitmap is null");
            return null;
        }

        float factor = 1.0f;
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // Width takes precedence: desiredHeight is used only when desiredWidth is not positive.
        // With neither, the factor stays 1 and the size is unchanged.
        if (desiredWidth > 0) {
            factor = (float) desiredWidth * 100.0f / width / 100.0f;
        } else if (desiredHeight > 0) {
            factor = (float) desiredHeight * 100.0f / height / 100.0f;
        }

        // Example: 400 by 300 with desiredWidth 200 gives a factor of 0.5 and a 200 by 150 result.
        return Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * factor),
                (int) (originalBitmap.getHeight() * factor), true);
    }

    /**
     * Builds a sized avatar url by encoding "WxH|c" for this user and passing the url, "@" and
     * that token to ChocoApplication.replaceFromEnd.
     */
    public String getImageUrl(AbstractUser user, String url, int desiredWidth, int desiredHeight) {
        // The "|c" suffix is the same one the mosaic prefix extends to "|cm" plus a grain size.
        String prefix = desiredWidth + "x" + desiredHeight + "|c";
        String encodedURL = getUrl(user.uid, prefix);
        return ChocoApplication.replaceFromEnd(url, "@", encodedURL);
    }

    /**
     * Encodes the size prefix with a key derived from the user id and wraps it as "a<base64>_".
     */
    private String getUrl(long userCRC, String size) {
        // The key is the user id plus 51.
        long salted_crc = userCRC + 51;
        byte[] pref = size.getBytes();

        int md = 0;
        for (int i = 0; i < pref.length; i++) {
            // Byte i is XORed with byte (i % 4) of the key, so only the low 32 bits of the key
            // matter. Example: a 7-byte prefix uses key bytes 0, 1, 2, 3, 0, 1, 2, and the 0xff
            // mask keeps one byte.
            md = (int) ((pref[i] ^ (salted_crc >> ((i % 4) * 8))) & 0xff);
            pref[i] = (byte) md;
        }

        // The scrambled bytes go through the project's Base64.encode before being wrapped.
        String encrypted = Base64.encode(pref);

        StringBuilder total = new StringBuilder();
        // The result is "a", the encoded text and "_", which then has "/" replaced by "@" through
        // ChocoApplication.replaceFromEnd.
        total.append("a").append(encrypted).append("_");
        return ChocoApplication.replaceFromEnd(total.toString(), "/", "@");
    }

    /**
     * Maps a stub id to its cached bitmap. Any id other than the male or female stub, including 0,
     * gives the photo stub. The result is null on an instance that did not load the stubs.
     */
    public Bitmap getDefaultResBitmap(int defaultRes) {
        return defaultRes == DEFAULT_RES_MALE ? defaultMaleStubBitmap :
                defaultRes == DEFAULT_RES_FEMALE ? defaultFemaleStubBitmap : defaultPhotoStubBitmap;
    }

    /**
     * Same mapping as getDefaultResBitmap, returning the cached drawables that wrap those bitmaps.
     */
    public Drawable getDefaultResDrawable(int defaultRes) {
        return defaultRes == DEFAULT_RES_MALE ? defaultMaleStubDrawable :
                defaultRes == DEFAULT_RES_FEMALE ? defaultFemaleStubDrawable : defaultPhotoStubDrawable;
    }

    public Drawable getDefaultResDrawable(AbstractUser user) {
        int defaultRes = getDefaultResId(user);
        return getDefaultResDrawable(defaultRes);
    }

    /**
     * Returns the opposite gender's stub: a user with gender "M" gets the female stub and every
     * other user the male one. A null user gets the photo stub through the id 0 fallback.
     */
    public Drawable getDefaultResDrawableInverted(AbstractUser user) {
        if (user == null) {
            return getDefaultResDrawable(0);
        } else {
            return getDefaultResDrawable("M".equals(user.gender)
                    ? DEFAULT_RES_FEMALE : DEFAULT_RES_MALE);
        }
    }

    /**
     * A null user gives the photo stub, gender "M" the male stub, and any other value the female
     * stub.
     */
    public int getDefaultResId(AbstractUser user) {
        return user == null ? DEFAULT_RES_PHOTO : "M".equals(user.gender)
                ? DEFAULT_RES_MALE : DEFAULT_RES_FEMALE;
    }

    /**
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25, so this is the strongest blur one
     * pass can give.
     */
    private static final float DEFAULT_BLUR_RADIUS = 25f;

    /**
     * Returns a Gaussian-blurred bitmap of the same size as image, or null for null input. Each
     * call creates its own RenderScript context and destroys it before returning.
     */
    public Bitmap blur(Bitmap image, float radius) {
        if (null == image) return null;

        // The output bitmap starts as a copy of the input so the input allocation and the output
        // allocation have the same size and config.
        Bitmap outputBitmap = Bitmap.createBitmap(image);
        final RenderScript renderScript = RenderScript.create(ChocoApplication.getInstance());
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        //Intrinsic Gausian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // The U8_4 element, one byte for each of four channels, fits ARGB_8888 bitmaps such as the
        // copies made in makeCustomMaskedBitmap.
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The result must be copied back into the bitmap before the allocations are destroyed
        // below, or the blurred pixels would stay only in the allocation.
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        renderScript.destroy();
        return outputBitmap;
    }
}
