// Stand-in for the SwipeLayout library (com.daimajia.swipe, not served by the registry), written from
// its callers: a FrameLayout whose surface, its last child, slides aside on a horizontal drag to show
// the bottom view given to addDrag, and back.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    /**
     * Only LayDown exists in this stub; the library's ShowMode also offers PullOut.
     */
    public enum ShowMode {LayDown}

    /**
     * Only Right exists in this stub; the library's DragEdge also offers Left, Top and Bottom.
     */
    public enum DragEdge {Right}

    private final int mTouchSlop;
    private View mBottomView;
    private float mDownX, mDownY, mStartTranslation;
    private boolean mDragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // The bottom views stay where they are laid out, under the surface.
    public void setShowMode(ShowMode mode) {
    }

    public void addDrag(DragEdge dragEdge, View bottomView) {
        mBottomView = bottomView;
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (mBottomView != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    startDrag(ev);
                }
                break;
        }
        return mDragging;
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mDownX = ev.getX();
        mStartTranslation = getSurfaceView().getTranslationX();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null || mBottomView == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) startDrag(ev);
                float x = mStartTranslation + ev.getX() - mDownX;
                surface.setTranslationX(Math.max(-mBottomView.getWidth(), Math.min(0, x)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // On release the surface jumps straight to open or closed, unlike the library,
                    // which slides it there with an animation; for example, with a 200px bottom
                    // view, a 120px drag opens it.
                    boolean open = -surface.getTranslationX() > mBottomView.getWidth() / 2f;
                    surface.setTranslationX(open ? -mBottomView.getWidth() : 0);
                    mDragging = false;
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
