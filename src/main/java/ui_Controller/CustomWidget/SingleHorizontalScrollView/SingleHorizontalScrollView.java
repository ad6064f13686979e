/*
 * Remembers where a touch started. On release it compares the finger's travel with a quarter of
 * the view's width to decide whether to report a swipe. Every release scrolls back to x = width,
 * which is the middle page. Turning scrolling off stops both interception and touch handling.
 */
package ui_Controller.CustomWidget.SingleHorizontalScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroller of three pages (previous, current, next image), each as wide as the
 * scroller, that rests on the middle page: a drag of more than a quarter of its width turns to the
 * next or previous page, reported to the SwipeListener (which puts the new current image in the
 * middle); the view then springs back to the middle page.
 */
public class SingleHorizontalScrollView extends HorizontalScrollView {

    public interface SwipeListener {
        /** direction: 1 next page, -1 previous page. */
        void onSwipe(int direction);
    }

    private boolean scrollingEnabled = true;
    private SwipeListener swipeListener = null;
    private float downX = 0;

    public SingleHorizontalScrollView(Context context) {
        super(context);
    }

    public SingleHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScrolling(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public void disableScroll() {
        setEnableScrolling(false);
    }

    public void enableScroll() {
        setEnableScrolling(true);
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the start here as well, because when a child takes the down event, onTouchEvent
        // never receives it, but interception always sees it first.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        // While scrolling is off, the view never intercepts, so its children keep the whole
        // gesture.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollingEnabled) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Example: width 1080, down at 900, up at 500. Then dx = -400, which is past 270,
                // so onSwipe(1) is called.
                float dx = ev.getX() - downX;
                // Starts the return to the middle page before reporting, whether or not the drag
                // was long enough to turn a page.
                smoothScrollTo(getWidth(), 0);
                if (swipeListener != null && Math.abs(dx) > getWidth() / 4f) {
                    swipeListener.onSwipe(dx < 0 ? 1 : -1);
                }
                // Returns true without handing the release to super.
                return true;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-centres on the middle page after every layout, for example when rotation changes the
        // width.
        scrollTo(getWidth(), 0);
    }

    @Override
    public void fling(int velocityX) {
        // pages turn on release, never by momentum
    }
}
