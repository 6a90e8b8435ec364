/*
 * Tests ImageLoaderHelper's bitmap transformations and its Glide-based loading into ImageViews.
 * The transformation tests build solid-color bitmaps with solid and check sizes and chosen pixels.
 * The loading tests place an ImageView in a started activity, fetch a photo from the test server's
 * base URL and wait until a drawable appears. One test decodes the size token that getImageUrl
 * writes into a URL, using the user's id.
 */
package ru.beltabex.backend.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.beltabex.AppTestBase;
import ru.beltabex.data.user.OtherUser;
import ru.caramel.app.R;

public class ImagesTest extends AppTestBase {

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void transformationsGiveTheSizesTheyPromise() {
        ImageLoaderHelper helper = ImageLoaderHelper.getInstance();

        // A 300x400 blue source is made into a 100x100 circle. Corner (1,1) lies outside the
        // circle and stays transparent, the centre (50,50) is blue, and (50,1) at the top edge is
        // red, the border color passed in.
        Bitmap circle = helper.makeCircleBitmap(solid(300, 400, Color.BLUE), 4, Color.RED, 100, 100, null,
                Glide.get(app).getBitmapPool());
        assertEquals(100, circle.getWidth());
        assertEquals(100, circle.getHeight());
        assertEquals(0, Color.alpha(circle.getPixel(1, 1)));
        assertEquals(Color.BLUE, circle.getPixel(50, 50));
        assertEquals(Color.RED, circle.getPixel(50, 1));

        // A width of 200 with height 0 keeps the aspect ratio: 400x300 scaled by one half gives
        // 200x150.
        Bitmap fitted = helper.makeFittedBitmap(solid(400, 300, Color.GREEN), 200, 0);
        assertEquals(200, fitted.getWidth());
        assertEquals(150, fitted.getHeight());

        // Masking a 50x60 source must still return the requested 200x200 size, even though the
        // source is smaller.
        Bitmap masked = helper.makeCustomMaskedBitmap(solid(50, 60, Color.WHITE), 200, 200, null, true,
                Glide.get(app).getBitmapPool());
        assertEquals(200, masked.getWidth());
        assertEquals(200, masked.getHeight());
    }

    @Test
    public void aCircleAvatarAtTheStubSizeKeepsTheSharedStub() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoaderHelper helper = ImageLoaderHelper.getInstance();
        Bitmap stub = helper.defaultPhotoStubBitmap;

        // A circle avatar for a null image at exactly the stub's size must not recycle
        // defaultPhotoStubBitmap, which the helper keeps as a shared field.
        helper.setCircleAvatar(null, new ImageView(activity), true, stub.getWidth(), stub.getHeight(), null, false, 0, null, null);

        assertTrue(!stub.isRecycled());
    }

    @Test
    public void oneImageTransformedToTwoSizesIsCachedApart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(120, 120));
        ImageLoaderHelper helper = ImageLoaderHelper.getInstance();
        String url = server.getBaseUrl() + "photo/5/300.jpg";

        // The same URL fitted to width 100 and then to width 50 must give drawables of those
        // widths, within 1 pixel, so each size is cached on its own.
        for (int size : new int[]{100, 50}) {
            helper.loadFittedImage(url, view, 0, true, size, 0, 0, null);
            waitUntil(() -> view.getDrawable() != null);
            assertEquals(size, view.getDrawable().getCurrent().getIntrinsicWidth(), 1);
        }
        for (int size : new int[]{100, 50}) {
            helper.loadCircleImage(url, view, 0, null, true, size, size, null, 0, null);
            waitUntil(() -> view.getDrawable() != null);
            assertEquals(size, view.getDrawable().getCurrent().getIntrinsicWidth(), 1);
        }
    }

    @Test
    public void blurMixesNeighbouringPixels() {
        // The bitmap is black for x below 20 and white from 20 to 39.
        Bitmap halves = solid(40, 10, Color.BLACK);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                halves.setPixel(x, y, Color.WHITE);
            }
        }

        // With radius 5, pixel 20 at the border mixes both halves, so its red value must fall
        // between 60 and 200. Columns 0 and 39 lie more than 5 pixels from the border and stay
        // pure black and pure white.
        Bitmap blurred = ImageLoaderHelper.getInstance().blur(halves, 5);

        int edge = Color.red(blurred.getPixel(20, 5));
        assertTrue(String.valueOf(edge), edge > 60 && edge < 200);
        assertEquals(Color.BLACK, blurred.getPixel(0, 5));
        assertEquals(Color.WHITE, blurred.getPixel(39, 5));
    }

    @Test
    public void theSizeInAnImageUrlDecodesWithTheSameUserId() {
        OtherUser user = new OtherUser();
        user.uid = 4242;

        String url = ImageLoaderHelper.getInstance().getImageUrl(user, "http://host/photo/7/@.jpg", 200, 200);

        // The token is the text between the photo folder path and ".jpg"; it must start with "a"
        // and end with "_".
        String token = url.substring("http://host/photo/7/".length(), url.length() - ".jpg".length());
        assertTrue(token, token.startsWith("a") && token.endsWith("_"));
        // The inner part has "@" put back as "/" through replaceFromEnd and is then
        // Base64-decoded.
        byte[] bytes = Base64.decode(ru.beltabex.app.ChocoApplication.replaceFromEnd(token.substring(1, token.length() - 1), "@", "/"), Base64.DEFAULT);
        long key = user.uid + 51;
        // Each byte is XORed with one byte of key = uid + 51 = 4293, chosen by i % 4. Byte 0 uses
        // the low byte and byte 5 uses the key shifted right by 8 bits, and the result must read
        // "200x200|c".
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ (key >> ((i % 4) * 8)));
        }
        assertEquals("200x200|c", new String(bytes, StandardCharsets.US_ASCII));
    }

    @Test
    public void anImageLoadsFromTheServerAndAnEmptyUrlShowsTheStub() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView loaded = new ImageView(activity);
        ImageView empty = new ImageView(activity);
        activity.setContentView(loaded, new ViewGroup.LayoutParams(120, 120));
        final boolean[] complete = new boolean[1];

        ImageLoaderHelper.getInstance().loadAndDisplayImage(server.getBaseUrl() + "photo/5/300.jpg", loaded,
                R.drawable.stub_default_photo, true, 0, null, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, GlideDrawable loadedImage) {
                        complete[0] = true;
                    }
                }, 1);
        waitUntil(() -> complete[0]);
        Drawable shown = loaded.getDrawable();
        // The drawable's width is 120, the width of the view's layout params, whatever the photo's
        // own size.
        assertEquals(120, shown.getIntrinsicWidth());

        // An empty URL sets the stub from stub_default_photo at once, so no wait is needed before
        // the check.
        ImageLoaderHelper.getInstance().loadAndDisplayImage("", empty, R.drawable.stub_default_photo, true, 0, null, null, 1);
        assertEquals(R.drawable.stub_default_photo, shadowOf(empty.getDrawable()).getCreatedFromResId());
    }
}
