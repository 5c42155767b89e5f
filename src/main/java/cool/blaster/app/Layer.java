/*
 * Gives a screen layer its own full-size FrameLayout, added to the given parent, and shows or
 * hides it with a 120 ms alpha fade. The fade runs only between onResume and onPause; otherwise
 * visibility and alpha change at once. A running fade is kept in one field and cancelled before
 * any new transition or pause. Subclasses react through the empty onShowing, onHidden and
 * onKeyboardStateChanged hooks and add content through the addView overloads.
 */
package cool.blaster.app;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cool.blaster.ui.widget.FrameLayout;
import cool.blaster.ui.widget.SizeNotifierFrameLayout;
import cool.blaster.util.ExKt;

import kotlin.Unit;

public abstract class Layer {

    /**
     * Holds the fade in progress, or null; it is cleared when the fade's end callback runs or when
     * it is cancelled.
     */
    private AnimatorSet animatorSet;
    private FrameLayout layerLayout;

    /**
     * Set only by onResume and onPause; it chooses between an animated and an immediate
     * transition.
     */
    private boolean isResume = false;
    private static final int HIDE_ANIMATION = 120;

    public Layer(FrameLayout parentLayout) {
        this(parentLayout, false);
    }

    public Layer(FrameLayout parentLayout, boolean withSizeChangeNotify) {
        // A SizeNotifierFrameLayout is used only when keyboard callbacks are wanted, because only
        // that type accepts the keyboard listener set below.
        layerLayout = withSizeChangeNotify ? new SizeNotifierFrameLayout(parentLayout.getContext()) : new FrameLayout(parentLayout.getContext());
        layerLayout.setVisibility(View.VISIBLE);
        parentLayout.addView(layerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (withSizeChangeNotify) {
            ((SizeNotifierFrameLayout) layerLayout).setKeyboardStateListener(isKeyboardVisible -> {
                // The listener is a Kotlin function type, so the Java lambda has to return
                // Unit.INSTANCE.
                onKeyboardStateChanged(isKeyboardVisible);
                return Unit.INSTANCE;
            });
        }
    }

    public void onCreate() {}

    public void onPause() {
        // The fade is cancelled on pause so that it does not keep running while the layer is not
        // resumed.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        isResume = false;
    }
    public void onResume() {
        isResume = true;
    }

    public void hide() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        // A layer that is already GONE is left alone, so onHidden is not called a second time.
        if (layerLayout.getVisibility() == View.GONE) return;
        if (!isResume) {
            layerLayout.setVisibility(View.GONE);
            onHidden();
            return;
        }
        // While resumed, the layer fades to alpha 0 over 120 ms and onHidden runs from the end
        // callback, not at once.
        animatorSet =  AnimationController.Companion.newInstance(true)
                .alpha(this.layerLayout, 0, true)
                .setDuration(HIDE_ANIMATION)
                .start(() -> {
                    animatorSet = null;
                    onHidden();
                    return Unit.INSTANCE;
                });
    }

    public void show() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        // onShowing runs on every call, even when the early return below finds the layer already
        // fully shown.
        onShowing();
        if (layerLayout.getAlpha() == 1 && layerLayout.getVisibility() == View.VISIBLE)
            return;
        if (!isResume) {
            layerLayout.setAlpha(1);
            layerLayout.setVisibility(View.VISIBLE);
            return;
        }
        // The alpha is reset to 0 before the layer is made visible, so the fade always starts from
        // fully transparent.
        layerLayout.setAlpha(0);
        layerLayout.setVisibility(View.VISIBLE);
        animatorSet = AnimationController.Companion.newInstance(true)
                .alpha(this.layerLayout, 1, true)
                .setDuration(HIDE_ANIMATION)
                .start(() -> {
                    animatorSet = null;
                    return Unit.INSTANCE;
                });
    }

    public void onHidden() {}
    public void onShowing() {}
    public String getString(int res) {
        return getContext().getString(res);
    }

    public void onKeyboardStateChanged(boolean isKeyboardVisible) {}

    /**
     * Requires alpha to be exactly 1, so this returns false while a fade in either direction is
     * still running.
     */
    public boolean isVisibleForUser() {
        return isResume && layerLayout.getVisibility() == View.VISIBLE && layerLayout.getAlpha() == 1;
    }

    public int addView(View view) {
        return addView(view, null);
    }
    public int addView(View view, int index) {
        return addView(view, index, null);
    }
    public int addView(View view, ViewGroup.LayoutParams layoutParams) {
        if (layoutParams == null) layerLayout.addView(view);
        else layerLayout.addView(view, layoutParams);
        // Assumes the view was appended, so its index is the last child position.
        return layerLayout.getChildCount() - 1;
    }
    public int addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
        if (layoutParams == null) layerLayout.addView(view, index);
        else layerLayout.addView(view, index, layoutParams);
        // Returns the index argument unchanged, not a position read back from the layout.
        return index;
    }
    public FrameLayout getLayout() {
        return layerLayout;
    }
    public int indexOfChild(View view) {
        return layerLayout.indexOfChild(view);
    }
    public boolean removeView(View view) {
        // indexOfChild gives -1 for a view that is not a child, which removeViewAt rejects by
        // returning false.
        return removeViewAt(indexOfChild(view));
    }
    public boolean removeViewAt(int index) {
        if (index < 0 || index >= layerLayout.getChildCount())
            return false;
        layerLayout.removeViewAt(index);
        return true;
    }
    public Context getContext() {
        return layerLayout.getContext();
    }
    public int getMeasuredHeight() {
        return layerLayout.getMeasuredHeight();
    }
    public static int dp(int dp) {
        // The cast truncates the float from ExKt.dpF toward zero, so a result of 10.75 becomes 10.
        return (int) ExKt.dpF(dp);
    }
    public static int dp(float dp) {
        return (int) ExKt.dpF(dp);
    }
    public static float dpFloat(int dp) {
        return ExKt.dpF(dp);
    }
    public static float dpFloat(float dp) {
        return ExKt.dpF(dp);
    }
    public int getMeasuredWidth() {
        return layerLayout.getMeasuredWidth();
    }
    public void setBackgroundResource(int resId) {
        layerLayout.setBackgroundResource(resId);
    }

}
