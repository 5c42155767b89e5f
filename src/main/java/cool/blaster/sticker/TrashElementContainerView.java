/*
 * Touch events flow through one state machine in onTouchEvent. ACTION_DOWN picks the sticker to
 * act on, a second finger records the starting scale and angle, and each move writes mMoveX/mMoveY
 * or mScale/mRotate into that sticker before calling its update. touchElement, isMoved and
 * isInTrash carry the gesture from one event to the next until endDrag clears them on up or
 * cancel. updateTrashState only acts when the finger crosses the trash radius, and ACTION_UP then
 * decides between a tap, a delete and a return to default.
 */
package cool.blaster.sticker;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import cool.blaster.ui.editor.widget.TrashView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the stickers and moves them by touch: one finger drags the touched sticker, two fingers
 * scale and turn it. A tap on a sticker selects it and calls selectedClick; a tap on empty space
 * calls onClickBlank, after clearing the selection when isNeedAutoUnSelect. While a sticker is
 * dragged with trash mode enabled, a trash target shows at the bottom; a sticker let go within
 * TrashView.MIN_TRASH_DISTANCE of it is deleted.
 */
public class TrashElementContainerView extends FrameLayout {
    private final List<PinToTimeElement> elementList = new ArrayList<>();
    private PinToTimeElement selectElement;
    private boolean needAutoUnSelect = true;
    private final TrashView trashView;
    /**
     * A finger must travel further than this many pixels from its down point before a one-finger
     * gesture counts as a drag rather than a tap.
     */
    private final int touchSlop;

    private PinToTimeElement touchElement;
    private boolean isMoved = false;
    private boolean isInTrash = false;
    private float downX, downY, lastX, lastY;
    /**
     * Captured when the second finger lands; during a pinch the sticker's scale and rotation are
     * set relative to these, not changed step by step.
     */
    private float startDistance, startAngle, startScale, startRotate;

    public TrashElementContainerView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trashView = new TrashView(context);
        // Invisible rather than gone, so it is laid out and its place is known for the first drag.
        trashView.setVisibility(View.INVISIBLE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = (int) (TrashView.MIN_TRASH_DISTANCE - TrashView.ACTIVE_SIZE);
        addView(trashView, params);
    }

    public List<PinToTimeElement> getElementList() {
        return elementList;
    }

    public PinToTimeElement getSelectElement() {
        return selectElement;
    }

    public boolean isNeedAutoUnSelect() {
        return needAutoUnSelect;
    }

    public void setNeedAutoUnSelect(boolean needAutoUnSelect) {
        this.needAutoUnSelect = needAutoUnSelect;
    }

    /**
     * Whether a dragged sticker can be thrown into the trash.
     */
    public boolean isTrashModeEnabled() {
        // Public and non-final, so a subclass can turn the trash off; both the trash view showing
        // and updateTrashState check it.
        return true;
    }

    public void addElement(PinToTimeElement element) {
        elementList.add(element);
        // add builds the element's view on its first add and places it at once through update.
        element.add(this);
        // The trash target stays above every sticker.
        trashView.bringToFront();
    }

    public void deleteElement(PinToTimeElement element) {
        elementList.remove(element);
        element.remove();
        // Cleared so that later taps or moves never act on a sticker that has left the container.
        if (selectElement == element) selectElement = null;
        if (touchElement == element) touchElement = null;
    }

    /**
     * The selected sticker comes to the front.
     */
    public void selectElement(PinToTimeElement element) {
        selectElement = element;
        if (element.getContentView() != null) element.getContentView().bringToFront();
        trashView.bringToFront();
    }

    public void unSelectElement() {
        selectElement = null;
    }

    /**
     * Translations depend on the container's width and height, so onLayout calls this again
     * whenever the size changes.
     */
    public void update() {
        for (PinToTimeElement element : elementList) {
            element.update();
        }
    }

    /**
     * Empty hooks for subclasses: a tap on a sticker, and a tap on empty space.
     */
    public void selectedClick(MotionEvent event) {
    }

    public void onClickBlank() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // downX/downY measure the slop for the whole gesture, and lastX/lastY give the
                // step of each move.
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                isMoved = false;
                touchElement = findElement(downX, downY);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch that starts with the first finger on empty space still acts on the
                // selected sticker.
                if (touchElement == null) touchElement = selectElement;
                if (touchElement != null && event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startAngle = angle(event);
                    startScale = touchElement.mScale;
                    startRotate = touchElement.mRotate;
                    // Set so that lifting the fingers after a pinch is not taken as a tap.
                    isMoved = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchElement == null) break;
                if (event.getPointerCount() >= 2) {
                    // Guards against dividing by zero when both fingers landed on one point. For
                    // example, with startDistance 100, startScale 1 and fingers now 150 apart, the
                    // scale is 1.5.
                    if (startDistance > 0) {
                        touchElement.mScale = startScale * distance(event) / startDistance;
                    }
                    // For example, with startRotate 10, startAngle 0 and a current angle of 30,
                    // mRotate becomes 40. A jump of atan2 across ±180 changes the value by 360,
                    // which shows the same rotation.
                    touchElement.mRotate = startRotate + angle(event) - startAngle;
                    touchElement.update();
                } else {
                    float x = event.getX();
                    float y = event.getY();
                    // For example, with a touchSlop of 8, a move of (6, 6) gives about 8.49 and
                    // starts the drag.
                    if (!isMoved && Math.hypot(x - downX, y - downY) > touchSlop) {
                        isMoved = true;
                    }
                    if (isMoved) {
                        // Also after a pinch, which set isMoved without crossing the slop here.
                        if (isTrashModeEnabled()) trashView.setVisibility(View.VISIBLE);
                        // Adding the finger's step, rather than setting the finger's position,
                        // keeps the sticker from jumping under the finger.
                        touchElement.mMoveX += x - lastX;
                        touchElement.mMoveY += y - lastY;
                        touchElement.update();
                        // The trash test uses the finger's position, not the sticker's centre.
                        updateTrashState(x, y);
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down continues the drag from where it is.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                break;
            case MotionEvent.ACTION_UP:
                // A tap is an up with no drag past the slop and no pinch.
                if (!isMoved) {
                    if (touchElement != null) {
                        selectElement(touchElement);
                        selectedClick(event);
                    } else {
                        if (needAutoUnSelect) unSelectElement();
                        onClickBlank();
                    }
                } else if (touchElement != null && isInTrash) {
                    deleteElement(touchElement);
                } else if (touchElement != null) {
                    touchElement.backToDefault();
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchElement != null) touchElement.backToDefault();
                endDrag();
                break;
        }
        // Every event is consumed, so moves and the final up keep arriving here.
        return true;
    }

    private void endDrag() {
        touchElement = null;
        isInTrash = false;
        trashView.setVisibility(View.GONE);
    }

    private void updateTrashState(float x, float y) {
        if (!isTrashModeEnabled()) return;
        // The trash view is a direct child, so its centre is in the same coordinates as the touch.
        float trashX = trashView.getLeft() + trashView.getWidth() / 2f;
        float trashY = trashView.getTop() + trashView.getHeight() / 2f;
        boolean inTrash = Math.hypot(x - trashX, y - trashY) < TrashView.MIN_TRASH_DISTANCE;
        // Animations start only when the finger crosses the radius, not again on each move inside
        // or outside it.
        if (inTrash == isInTrash) return;
        isInTrash = inTrash;
        if (inTrash) {
            trashView.startAnimationProgress();
            touchElement.prepareForTrash();
        } else {
            trashView.startAnimationProgressReverse();
            touchElement.backToDefault();
        }
    }

    /**
     * The topmost sticker under the point, or null.
     */
    private PinToTimeElement findElement(float x, float y) {
        PinToTimeElement found = null;
        int foundIndex = -1;
        for (PinToTimeElement element : elementList) {
            // A later child draws on top, so the highest index wins. A view that is not a child
            // gives -1 and can never pass index > foundIndex.
            int index = indexOfChild(element.getContentView());
            if (index > foundIndex && element.contains(x, y)) {
                found = element;
                foundIndex = index;
            }
        }
        return found;
    }

    /**
     * Only pointers 0 and 1 are used, so with three fingers down the third is ignored.
     */
    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
