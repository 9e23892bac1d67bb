package ca.bridarex.aumi.ui.other;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for list rows: a horizontal swipe calls onSwipeLeft or onSwipeRight and is
 * consumed; any other touch is left to the row, so its click and long-click listeners still fire.
 */
public abstract class SwipeDetector implements View.OnTouchListener {

    // Static Members
    private static final float MIN_DISTANCE = 100;

    //** Members

    private float _downX;
    private float _downY;

    //** Abstract Methods

    // The four values are the down x, down y, up x and up y of the touch, in the row's coordinates.
    public abstract void onSwipeLeft(float x1, float y1, float x2, float y2);
    public abstract void onSwipeRight(float x1, float y1, float x2, float y2);

    //** View.OnTouchListener

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = event.getX();
                _downY = event.getY();
                // Not consumed, so the row sees the down and can still report a click or long click.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (_isSwipe(event)) {
                    _cancelRowTouch(view, event);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (_isSwipe(event)) {
                    // The row never sees this up, so it does not also report a click.
                    _cancelRowTouch(view, event);
                    if (event.getX() < _downX)
                        onSwipeLeft(_downX, _downY, event.getX(), event.getY());
                    else
                        onSwipeRight(_downX, _downY, event.getX(), event.getY());
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    //** Private Methods

    private boolean _isSwipe(MotionEvent event) {
        float dx = Math.abs(event.getX() - _downX);
        float dy = Math.abs(event.getY() - _downY);
        return dx > MIN_DISTANCE && dx > dy;
    }

    /**
     * Hands the row a cancel, which clears its pressed state and its pending tap and long press.
     */
    private void _cancelRowTouch(View view, MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        view.onTouchEvent(cancel);
        cancel.recycle();
    }
}
