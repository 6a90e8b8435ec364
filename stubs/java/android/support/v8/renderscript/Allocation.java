/*
 * Stand-in for the support RenderScript library (not served): the ARGB pixels of a bitmap.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Nothing is held outside the Java heap here, so there is nothing to release.
     */
    public void destroy() {
    }

    /**
     * The context is ignored here, and no native memory is set up, unlike RenderScript.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    /**
     * Writes the pixels into the bitmap, which may be immutable, as RenderScript allows.
     */
    public void copyTo(Bitmap bitmap) {
        int[] abgr = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // ARGB_8888 memory holds R, G, B, A bytes in order.
            abgr[i] = (p & 0xff00ff00) | ((p >> 16) & 0xff) | ((p & 0xff) << 16);
        }
        // There is no size check, while RenderScript's copyTo throws when the bitmap's size
        // differs from the allocation's.
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(abgr));
    }
}
