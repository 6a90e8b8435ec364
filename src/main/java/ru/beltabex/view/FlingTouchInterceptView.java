/*
 * Finds the row under each press, turns a mostly horizontal drag on that row into this view's own
 * gesture, and slides the row's container left by at most its delete button's width. The press
 * position, the touched row and the swiping flag are set on ACTION_DOWN in onInterceptTouchEvent
 * and then read by onTouchEvent, so both methods work on the same gesture. Rows can only be swiped
 * after they are registered with addTouchListener.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import ru.caramel.app.R;

/**
 * Wraps a list of FlingListItemView rows. A horizontal swipe to the left on a row opens it to show
 * its delete button; while a row is open, a touch anywhere but on that button closes it.
 */
public class FlingTouchInterceptView extends FrameLayout {

    /**
     * True while a row is left open; it is set only when a swipe is released past half the button
     * width, and closeAll clears it.
     */
    public boolean deleteModeIsActive = false;

    /**
     * Rows that no longer show; they are dropped from the listeners on the next touch.
     */
    public final Map<ViewGroup, ViewGroup> markToRemove = new HashMap<ViewGroup, ViewGroup>();

    private final Map<ViewGroup, FlingListItemView> listeners = new HashMap<ViewGroup, FlingListItemView>();

    /**
     * Distance in pixels a drag must pass before it counts as a swipe, scaled for the screen
     * density.
     */
    private final int touchSlop;

    private float downX;

    private float downY;

    private FlingListItemView touchedRow;

    private boolean swiping;

    public FlingTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addTouchListener(ViewGroup row) {
        listeners.put(row, (FlingListItemView) row.findViewById(R.id.fling_msg_list_element_root));
    }

    public Map<ViewGroup, FlingListItemView> getListenersList() {
        return listeners;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                synchronized (markToRemove) {
                    // Marked rows are purged under the lock of markToRemove, before the hit test
                    // below, so they can never be picked as the touched row.
                    listeners.keySet().removeAll(markToRemove.keySet());
                    markToRemove.clear();
                }
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                touchedRow = null;
                // Iteration follows HashMap order, so if several shown rows contain the point, the
                // last one iterated wins.
                for (FlingListItemView row : listeners.values()) {
                    if (row.isShown() && contains(row, ev)) {
                        touchedRow = row;
                    }
                }
                if (deleteModeIsActive) {
                    // A press on the open row's delete button goes through to the button. Any
                    // other press closes every row and returns true, which claims the rest of the
                    // gesture for onTouchEvent; that method consumes it without swiping.
                    if (touchedRow != null && touchedRow.deleteModeIsActive && contains(touchedRow.findViewById(R.id.delete_btn), ev)) {
                        return false;
                    }
                    closeAll();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Rightward drags qualify as well; onTouchEvent then clamps them to zero
                // translation.
                if (touchedRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                }
                return swiping;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping) {
            return true;
        }
        View container = touchedRow.findViewById(R.id.flinge_container);
        int deleteWidth = touchedRow.findViewById(R.id.delete_btn).getLayoutParams().width;
        float dx = ev.getX() - downX;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The translation is clamped to [-deleteWidth, 0]: with a 200 px button, dx -250 gives
            // -200 and dx 30 gives 0.
            container.setTranslationX(Math.max(-deleteWidth, Math.min(0, dx)));
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Integer division truncates toward zero: a 201 px button gives -100, so dx -101 opens
            // the row and dx -100 does not.
            boolean open = dx < -deleteWidth / 2;
            touchedRow.resetViewState(container, true, !open, true);
            deleteModeIsActive = open;
            swiping = false;
        }
        return true;
    }

    private void closeAll() {
        for (FlingListItemView row : listeners.values()) {
            row.resetViewState(row.findViewById(R.id.flinge_container), true, true, true);
        }
        deleteModeIsActive = false;
    }

    /**
     * Whether the touch, in this view's coordinates, falls on the view.
     */
    private boolean contains(View view, MotionEvent ev) {
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationOnScreen(own);
        view.getLocationOnScreen(other);
        // Moves the touch from this view's frame into the target's using their screen offsets. For
        // example, this view at y 100, the target at y 300 and a touch at y 250 give y 50.
        float x = ev.getX() + own[0] - other[0];
        float y = ev.getY() + own[1] - other[1];
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }
}
