/*
 * A container that lets the user drag a screen's content off an edge to dismiss it. setContent
 * wraps the given view in a full-size FrameLayout, builds a ViewDragHelper on that wrapper and
 * picks the tracked edges from the swipe type. Touch events go to the helper, whose callback
 * limits movement by swipe type, decides on release whether to settle off-screen or back to the
 * origin, and passes the visible fraction to applyScrim. dragHelper is only assigned in
 * setContent, so that must run before touches or computeScroll reach it.
 */
package cool.blaster.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import cool.blaster.app.Fragment;
import cool.blaster.app.Fragment.SwipeType;
import cool.blaster.util.ExKt;
import cool.blaster.util.ViewExtensionsKt;

public class SwipeBackView extends FragmentNotSwipe {
    private Fragment.SwipeType swipeType = SwipeType.NONE;
    private ViewDragHelper dragHelper;
    private View contentView;
    private boolean mIsLocked = false;
    private boolean isClosed = false;
    private OnSwipeListener listener;
    public static boolean blockSwipe = false;

    public interface OnSwipeListener {
        void onDragging();

        void onCloseScreen();
    }

    public SwipeBackView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.mIsLocked) {
            return false;
        }

        // Any exception from the helper is swallowed and treated as not intercepting, so the event
        // goes on to the children.
        boolean ret = false;
        try {
            ret = dragHelper.shouldInterceptTouchEvent(ev);
        } catch (Exception e) {
        }
        return ret && !this.mIsLocked;
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework skip an offscreen buffer when alpha is applied to
        // this view.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsLocked)
            return false;
        // Returning true keeps this view receiving the rest of the gesture; a Throwable from the
        // helper returns false instead.
        boolean ret = true;
        try {
            dragHelper.processTouchEvent(event);
        } catch (Throwable e) {
            ret = false;
        }
        return ret;
    }

    // Fades the background and rounds the content corners as the screen is dragged away
    public void applyScrim(float screenXOffsetWithScrim) {
        if (getBackground() != null) {
            getBackground().setAlpha(ExKt.rangeInt(0, 255, screenXOffsetWithScrim));
        }

        float dp = ExKt.dpF(12);
        // With d = ExKt.dpF(12), the radius is (1 - fraction) * d * 14 kept within 0..d: fully
        // visible (1.0) gives 0, 0.95 gives 0.7 * d, and anything at or below about 0.93 gives the
        // full d.
        float radius = Math.min(dp, Math.max(0, (1F - screenXOffsetWithScrim) * dp * 14.0F));
        ViewExtensionsKt.radius(contentView, radius);
    }


    public View getContentView() {
        return contentView;
    }

    public void setContent(View contentView, OnSwipeListener listener, Fragment.SwipeType swipeType) {

        // Clearing the children first means a repeated call replaces the earlier content instead
        // of stacking a second wrapper.
        removeAllViews();
        this.swipeType = swipeType;
        this.contentView = contentView;
        this.listener = listener;

        FrameLayout wrapper = new FrameLayout(getContext());
        wrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrapper.addView(contentView);
        addView(wrapper);

        // A sensitivity of 0.4 scales the helper's touch slop by 1/0.4, so a drag must move 2.5
        // times the normal slop before it starts.
        dragHelper = ViewDragHelper.create(wrapper, 0.4f, callback);
        // SwipeType.NONE matches no branch, so no edges are tracked for it.
        if (swipeType == SwipeType.TOP_BOTTOM) {
            dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_TOP | ViewDragHelper.EDGE_BOTTOM);
        } else if (swipeType == SwipeType.LEFT) {
            dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        } else if (swipeType == SwipeType.LEFT_RIGHT) {
            dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT | ViewDragHelper.EDGE_RIGHT);
        }

        // Without splitting, a second pointer is not dispatched separately to another child while
        // a drag is in progress.
        setMotionEventSplittingEnabled(false);
    }

    public void enableBackground() {
        setBackgroundColor(Color.BLACK);
    }

    public void disableBackground() {
        setBackground(null);
    }

    @Override
    public void computeScroll() {
        // continueSettling reports true while the settle animation runs; each frame
        // re-invalidates, which moves the view and updates the scrim through
        // onViewPositionChanged.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private ViewDragHelper.Callback callback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the content view can be captured, so touches on anything else in the wrapper
            // never start a drag.
            return contentView.equals(child);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Vertical movement is allowed only for TOP_BOTTOM; returning 0 pins the view's top
            // for every other type.
            if (swipeType == SwipeType.TOP_BOTTOM) {
                return top;
            }
            return 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            if (swipeType == SwipeType.TOP_BOTTOM) {
                return getMeasuredHeight();
            } else {
                return 0;
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (swipeType == SwipeType.LEFT_RIGHT) {
                return left;
            } else if (swipeType == SwipeType.LEFT) {
                // For LEFT the view can only move rightward: with a width of 1080, left -50
                // becomes 0 and 1200 becomes 1080.
                final int leftBound = 0;
                final int rightBound = getMeasuredWidth();
                return clamp(left, leftBound, rightBound);
            }
            return 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            if (swipeType == SwipeType.LEFT_RIGHT || swipeType == SwipeType.LEFT) {
                return getMeasuredWidth();
            }
            return 0;
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            // Reuses the capture check to ignore releases of any view other than the content.
            if (!tryCaptureView(child, 0)) {
                return;
            }

            if (swipeType == SwipeType.LEFT) {
                // Release velocity is not consulted; only the position decides. With a width of
                // 1080 the threshold is 135, so a release at 200 settles at 1080 and marks the
                // screen closed, while 100 snaps back to 0.
                if (child.getLeft() > getMeasuredWidth() / 8.0f) {
                    dragHelper.settleCapturedViewAt(getMeasuredWidth(), 0);
                    isClosed = true;
                } else {
                    dragHelper.settleCapturedViewAt(0, 0);
                }
            } else if (swipeType == SwipeType.LEFT_RIGHT) {
                if (Math.abs(child.getLeft()) > getMeasuredWidth() / 8.0f) {
                    if (child.getLeft() > 0) {
                        dragHelper.settleCapturedViewAt(getMeasuredWidth(), 0);
                    } else {
                        dragHelper.settleCapturedViewAt(-getMeasuredWidth(), 0);
                    }
                    isClosed = true;
                } else {
                    dragHelper.settleCapturedViewAt(0, 0);
                }
            } else if (swipeType == SwipeType.TOP_BOTTOM) {
                if (Math.abs(child.getTop()) > getMeasuredHeight() / 8.0f) {
                    if (child.getTop() > 0) {
                        dragHelper.settleCapturedViewAt(0, getMeasuredHeight());
                    } else {
                        dragHelper.settleCapturedViewAt(0, -getMeasuredHeight());
                    }
                    isClosed = true;
                } else {
                    dragHelper.settleCapturedViewAt(0, 0);
                }
            } else {
                dragHelper.settleCapturedViewAt(0, 0);
            }
            // Invalidating starts the computeScroll loop that drives the settle animation.
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            // The fraction still on screen: left 270 of width 1080 gives 1 - 0.25 = 0.75.
            float percentage = 0.0f;
            if (swipeType == SwipeType.TOP_BOTTOM) {
                percentage = 1.0f - Math.abs(top) / (float) (getMeasuredHeight());
            } else {
                percentage = 1.0f - Math.abs(left) / (float) (getMeasuredWidth());
            }

            applyScrim(percentage);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            switch (state) {
                case ViewDragHelper.STATE_IDLE:
                    // isClosed is set on release and read only once settling reaches IDLE, so
                    // onCloseScreen fires after the animation ends; resetting it stops a later
                    // snap-back from firing it again.
                    if (isClosed) {
                        if (listener != null) {
                            listener.onCloseScreen();
                        }
                        isClosed = false;
                    }
                    break;
                case ViewDragHelper.STATE_DRAGGING:
                    if (listener != null) {
                        listener.onDragging();
                    }
                    break;
                case ViewDragHelper.STATE_SETTLING:
                    break;
            }
        }
    };

    /**
     * min is applied last, so if min exceeds max the result is min.
     */
    public static int clamp(int value, int min, int max) {
        final int firstClamp = Math.min(max, value);
        return Math.max(min, firstClamp);
    }

}
