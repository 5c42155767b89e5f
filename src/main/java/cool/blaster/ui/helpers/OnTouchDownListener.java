/*
 * Turns raw touch events on a view into three callbacks: a delayed down when the finger stays near
 * its start, a click on a quick release close to it, and an up otherwise. Press time and position
 * are stored on down and checked against later move and release events, while a main-looper
 * Handler holds the pending down callback that movement or release cancels.
 */
package cool.blaster.ui.helpers;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import cool.blaster.util.ExKt;

public class OnTouchDownListener implements View.OnTouchListener {

    private static final long DELAY = 200;
    private static final float MAX_DELTA = ExKt.dpF(5);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private float downX;
    private float downY;
    private long downTime;

    private final Runnable messageRunnable = new Runnable() {
        @Override
        public void run() {
            if (downUpListener != null)
                downUpListener.onDown();
        }
    };

    private final DownUpListener downUpListener;

    public OnTouchDownListener(
            final DownUpListener downUpListener) {
        this.downUpListener = downUpListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                // Clearing first keeps at most one pending down callback after a repeated press.
                handler.removeCallbacks(messageRunnable);
                handler.postDelayed(messageRunnable, DELAY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis past tolerance cancels the pending down for good; moving back does
                // not repost it.
                if (Math.abs(downX - event.getX()) > MAX_DELTA || Math.abs(downY - event.getY()) > MAX_DELTA)
                    handler.removeCallbacks(messageRunnable);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(messageRunnable);
                if (null != downUpListener) {
                    // Released after 150 ms within 5 units gives onClick; after 250 ms gives onUp.
                    // A fast release that moved too far also gives onUp without any onDown.
                    if ((System.currentTimeMillis() - downTime) < DELAY &&
                            Math.abs(downX - event.getX()) < MAX_DELTA &&
                            Math.abs(downY - event.getY()) < MAX_DELTA) {
                        downUpListener.onClick(event);
                    } else {
                        downUpListener.onUp();
                    }
                }
                break;
        }
        // Consuming every event keeps move and up events coming to this listener.
        return true;
    }

    public interface DownUpListener {
        void onDown();

        void onClick(MotionEvent event);

        void onUp();
    }
}
