/*
 * Stand-in for the support RenderScript library (not served): a context object only; the work is
 * done in Java by ScriptIntrinsicBlur.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
