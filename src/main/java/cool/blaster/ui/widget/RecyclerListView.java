/*
 * Reports taps and long presses on list items without taking touches away from the list. An item
 * touch listener sees each event before RecyclerView handles it, records the child under
 * ACTION_DOWN in touchedChild, and passes every event to a GestureDetector. The detector's tap and
 * long-press callbacks turn that child into an adapter position and call the listeners. Scrolling,
 * a cancel, or a handled long press clear touchedChild, so the rest of that gesture reports
 * nothing.
 */
package cool.blaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that reports taps and long presses on its items with the adapter position.
 */
public class RecyclerListView extends BaseRecyclerListView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * Returning true marks the press as handled; the item then gives haptic feedback and the
         * same gesture produces no tap.
         */
        boolean onItemClick(View view, int position);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final GestureDetector gestureDetector;
    /**
     * The item under the last touch down, or null when the touch started outside the items.
     */
    private View touchedChild;

    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The item comes from the recorded down, not from this event's coordinates; it is
                // null once a scroll or cancel has cleared it.
                View child = touchedChild;
                if (child != null && onItemClickListener != null) {
                    int position = getChildAdapterPosition(child);
                    // A child with no current adapter position is skipped instead of reporting
                    // NO_POSITION.
                    if (position != NO_POSITION) {
                        child.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        onItemClickListener.onItemClick(child, position);
                    }
                }
                // The result is ignored, because the touch listener returns false whatever the
                // detector reports.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = touchedChild;
                if (child != null && onItemLongClickListener != null) {
                    int position = getChildAdapterPosition(child);
                    if (position != NO_POSITION && onItemLongClickListener.onItemClick(child, position)) {
                        child.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        // The press is handled, so the lifted finger is no tap.
                        touchedChild = null;
                    }
                }
            }
        });
        // Long-press detection stays off until a long-click listener is set, so holding an item
        // and then lifting the finger still counts as a tap.
        gestureDetector.setIsLongpressEnabled(false);
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Only a down on a list at rest can become a tap; a down that stops a fling
                    // records no item, so it just halts the scroll.
                    touchedChild = getScrollState() == SCROLL_STATE_IDLE ? findChildViewUnder(e.getX(), e.getY()) : null;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    touchedChild = null;
                }
                // Returning false lets RecyclerView keep scrolling and lets the items still get
                // their touches, while this listener only watches.
                gestureDetector.onTouchEvent(e);
                return false;
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // A drag is no tap.
                if (newState != SCROLL_STATE_IDLE) {
                    // Once a drag or settle begins, the recorded item is dropped, so the finger
                    // lifting at the end of a scroll is not reported as a click.
                    touchedChild = null;
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        // A null listener turns detection off again, which brings back the tap behaviour described
        // at the constructor.
        gestureDetector.setIsLongpressEnabled(listener != null);
    }
}
