/*
 * Turns touches on a camera screen into camera actions and updates a zoom value shared by all
 * instances. Pinches and vertical one-finger drags change zoomRange, confirmed single taps go to
 * the camera view, and double taps switch camera when not recording. One-finger moves drag the
 * record button while it records and is touched. onInterceptTouchEvent and onTouchEvent feed the
 * same detectors, and callAfterChange runs after each zoom change. Taps, double taps and drags do
 * nothing until onLayout has found the camera view and record button.
 */
package cool.blaster.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import cool.blaster.ui.helpers.MoveGestureDetector;
import cool.blaster.util.ExKt;
import cool.blaster.util.ViewExtensionsKt;
import cool.camera.BlasterCameraView;

public class ZoomFrameLayout extends FrameLayout implements MoveGestureDetector.OnMoveGestureListener {
    private NewRecordButton recordButton;
    private boolean isRecord = false;
    /**
     * Static, so every instance reads and writes one value; setFactor and clearZoom keep it at
     * zero or above, with no upper limit here.
     */
    public static float zoomRange = 0;
    public Runnable callAfterChange;
    private long startTouch;
    /**
     * Filled after the next draw following each layout, then used by onMove as the limit on how
     * far the button may be dragged.
     */
    private final int[] recordButtonLocation = new int[2];
    private final int screenHeightPx = getResources().getDisplayMetrics().heightPixels;
    private final float cameraSwitchTopBorder = ExKt.dpF(60);
    /**
     * Double taps switch camera only between these two borders: below 60dp from the top and above
     * 175dp from the screen bottom.
     */
    private final float cameraSwitchBottomBorder = screenHeightPx - ExKt.dpF(175);

    private float prevY = 0f;

    private BlasterCameraView cameraView;

    public ZoomFrameLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public ZoomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public ZoomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * context here.
     */
    private final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is a span ratio, so subtracting 1 gives a change: 1.05 adds
            // 0.05, 0.9 takes off 0.1.
            setFactor(detector.getScaleFactor() - 1);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    });
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (cameraView != null) cameraView.touch(event);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (!isRecord
                    && event.getY() < cameraSwitchBottomBorder
                    && event.getY() > cameraSwitchTopBorder
                    && cameraView != null)
                cameraView.switchCamera();
            return true;
        }
    });

    private final MoveGestureDetector moveGestureDetector = new MoveGestureDetector(this);

    public void clearZoom() {
        zoomRange = 0;
        if (callAfterChange != null) callAfterChange.run();
    }

    public void toggleRecord(boolean isRecord) {
        this.isRecord = isRecord;
    }

    /**
     * Adds the change and clamps at zero, e.g. 0.03 plus -0.1 gives -0.07, stored as 0.
     */
    private void setFactor(float scaleFactor) {
        ZoomFrameLayout.zoomRange = ZoomFrameLayout.zoomRange + scaleFactor;
        ZoomFrameLayout.zoomRange = Math.max(0, ZoomFrameLayout.zoomRange);
        // The listener runs on every change, including changes that bring the zoom back to zero.
        // clearZoom always notifies.
        if (callAfterChange != null) {
            callAfterChange.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any exception thrown by the detectors or camera calls is swallowed, and the event still
        // counts as handled.
        try {
            super.onTouchEvent(event);
            if (event.getPointerCount() == 2) {
                scaleGestureDetector.onTouchEvent(event);
            } else if (event.getPointerCount() == 1) {
                // The move detector sees only the events the tap and double-tap detector does not
                // report as handled.
                if (!gestureDetector.onTouchEvent(event)) {
                    moveGestureDetector.onTouchEvent(event);
                }
            }
        } catch (Throwable ignored) {
        }
        // Returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            super.onInterceptTouchEvent(event);
            if (event.getPointerCount() == 2) {
                scaleGestureDetector.onTouchEvent(event);
                // Intercepting two-finger events sends the rest of the pinch to onTouchEvent
                // instead of to the children.
                return true;
            } else if (event.getPointerCount() == 1) {
                if (!gestureDetector.onTouchEvent(event)) {
                    moveGestureDetector.onTouchEvent(event);
                }
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    prevY = event.getY();
                    startTouch = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The ratio is positive only when both heights are nonzero and on the same
                    // side of the top, so a move with prevY reset to 0 zooms nothing.
                    final boolean isMove = prevY / event.getY() > 0;
                    // Drags zoom only after 160 ms have passed since the last finger went down.
                    if (isMove && ((System.currentTimeMillis() - startTouch) > 160)) {
                        // Dragging up zooms in and dragging down zooms out: prevY 500 and y 490
                        // give about +0.02.
                        setFactor((prevY / event.getY()) - 1);
                    }
                    prevY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    prevY = 0;
                    if (recordButton != null) recordButton.reset();
                    break;
            }
        } catch (Throwable ignored) {
        }
        // One-finger events stay with the children, and the detectors have already seen them here.
        return false;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recordButton = NewRecordButton.from(this);
        cameraView = BlasterCameraView.from(this);
        if (recordButton != null) {
            // Reading the button's window position after a draw gets its laid-out place.
            ViewExtensionsKt.runOnDraw(this, () -> {
                if (recordButton != null) {
                    recordButton.getLocationInWindow(recordButtonLocation);
                }
            });
        }
    }

    /**
     * Walks up the parent chain and returns null when no ancestor is a ZoomFrameLayout.
     */
    public static ZoomFrameLayout from(View view) {
        if (view instanceof ZoomFrameLayout) {
            return (ZoomFrameLayout) view;
        } else if (view.getParent() != null && view.getParent() instanceof View) {
            return from((View) view.getParent());
        } else {
            return null;
        }
    }

    @Override
    public void onMove(float dx, float dy) {
        if (recordButton != null && recordButton.isRecording() && recordButton.isStartTouch()) {
            float x = recordButton.getTranslationX();
            float y = recordButton.getTranslationY();

            float newX = x + dx;
            float newY = y + dy;


            // Moves are allowed within the button's window x on either side: at x 400, 350 and
            // -380 pass, but -450 fails, and so does exactly 0.
            boolean canMoveByX = newX > 0 && recordButtonLocation[0] >= newX || (0f > newX && -recordButtonLocation[0] <= newX);
            if (canMoveByX) {
                recordButton.setTranslationX(newX);
            }

            // Only upward moves are allowed, up to the window y less half the height: y 1600 and
            // height 200 allow -1200 but not -1550.
            if (0 > newY && recordButtonLocation[1] - recordButton.getMeasuredHeight() / 2f >= Math.abs(newY)) {
                recordButton.setTranslationY(newY);
            }
        }
    }
}
