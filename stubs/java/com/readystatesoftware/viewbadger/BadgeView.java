/*
 * Stand-in for android-viewbadger's BadgeView (not served): a TextView drawn on a round coloured
 * background.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {

    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setCornerRadius(1000f);
        setBackground(background);
        // Unlike the library's BadgeView, this stub sets no bold text or side padding.
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBadgeBackgroundColor(Color.RED);
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
    }
}
