/*
 * Stand-in for the support RenderScript library (not served): only the 8-bit RGBA element exists.
 */
package android.support.v8.renderscript;

public class Element {

    private static final Element U8_4 = new Element();

    public static Element U8_4(RenderScript rs) {
        // One instance serves every context, unlike RenderScript, which keeps one per context.
        return U8_4;
    }
}
