/*
 * Stand-in for the support RenderScript library (not served): a separable Gaussian blur in Java
 * with RenderScript's sigma of 0.4 * radius + 0.6.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // The element is ignored, while RenderScript throws unless it is 8-bit RGBA or
        // single-byte.
        return new ScriptIntrinsicBlur();
    }

    /**
     * Nothing is held outside the Java heap here, so there is nothing to release.
     */
    public void destroy() {
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int w = input.width, h = input.height;
        int[] tmp = new int[w * h];
        pass(input.pixels, tmp, w, h, kernel, r, 1, w);
        pass(tmp, output.pixels, w, h, kernel, r, w, 1);
    }

    /**
     * One direction of the blur: step is the index distance between neighbours along it, line the
     * distance between lines. Edges are clamped.
     */
    private static void pass(int[] src, int[] dst, int w, int h, float[] kernel, int r, int step, int line) {
        int length = step == 1 ? w : h;
        int lines = step == 1 ? h : w;
        for (int l = 0; l < lines; l++) {
            for (int p = 0; p < length; p++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int q = Math.min(length - 1, Math.max(0, p + k));
                    int c = src[l * line + q * step];
                    float f = kernel[k + r];
                    a += f * (c >>> 24);
                    red += f * ((c >> 16) & 0xff);
                    g += f * ((c >> 8) & 0xff);
                    b += f * (c & 0xff);
                }
                dst[l * line + p * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
