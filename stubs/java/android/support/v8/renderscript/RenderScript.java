/*
 * Stand-in for the support RenderScript library (not served): a context object only; the work is
 * done in Java by ScriptIntrinsicBlur.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    /**
     * Nothing is held outside the Java heap here, so there is nothing to release.
     */
    public void destroy() {
    }

    public static RenderScript create(Context context) {
        // The context is ignored, while RenderScript opens a native context here.
        return new RenderScript();
    }
}
