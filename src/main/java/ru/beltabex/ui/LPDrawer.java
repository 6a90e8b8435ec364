/*
 * A DrawerLayout with no behaviour of its own, built from layout XML through the two-argument
 * constructor.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The home screen's drawer on phones.
 */
public class LPDrawer extends DrawerLayout {

    public LPDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
