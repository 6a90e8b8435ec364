/*
 * A row layout with two flags: whether its front container is slid aside, and whether delete mode
 * is on. It moves the container by the delete button's width, and resetViewState is the only
 * method that changes either flag. addOnDeleteButtonTouchListener looks up delete_btn, so it must
 * be called after the children have been inflated.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ru.caramel.app.R;

/**
 * A list row whose front part (flinge_container) slides aside to show the row's delete button.
 */
public class FlingListItemView extends RelativeLayout {

    public interface OnDeleteButtonTouch {
        void onDeleteButtonTouch(int position);
    }

    public boolean deleteModeIsActive = false;

    public boolean isFlinged = false;

    public FlingListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces the button's click listener, so a recycled row reports the position it
     * was given last.
     */
    public void addOnDeleteButtonTouchListener(final int position, final OnDeleteButtonTouch listener) {
        findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteButtonTouch(position);
            }
        });
    }

    /**
     * Slides the container back when close is set, else aside by the delete button's width.
     * clearDeleteMode also ends this row's delete mode when it closes.
     */
    public void resetViewState(View container, boolean animate, boolean close, boolean clearDeleteMode) {
        // Uses the button's layout width, so delete_btn needs a fixed width; for example, a width
        // of 120 slides the container to -120.
        float target = close ? 0 : -findViewById(R.id.delete_btn).getLayoutParams().width;
        if (animate) {
            container.animate().translationX(target);
        } else {
            container.setTranslationX(target);
        }
        isFlinged = !close;
        // Opening always turns delete mode on; closing keeps it on unless clearDeleteMode is set.
        if (!close) {
            deleteModeIsActive = true;
        } else if (clearDeleteMode) {
            deleteModeIsActive = false;
        }
    }
}
