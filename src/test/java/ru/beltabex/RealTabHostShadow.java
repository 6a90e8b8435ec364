/*
 * These shadows have empty bodies and add no behaviour, so TabHost and TabSpec calls run the
 * framework's own code, including indicator views.
 */
package ru.beltabex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's legacy TabHost and TabSpec shadows, which fake tabs without indicator
 * views, so the real TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
