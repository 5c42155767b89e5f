package cool.blaster.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;

import cool.blaster.app.AnimationController;
import cool.blaster.app.Fragment;

/**
 * Root of a fragment screen that enters and leaves by animation progress: at 0 it sits at the
 * start offset with the start background alpha, at 1 at the end ones. The offset runs along X for
 * the LEFT and LEFT_RIGHT swipe types and along Y otherwise.
 */
public class FragmentNotSwipe extends FrameLayout implements AnimationController.ProgressAnimation {
    private float startTranslation = 0f;
    private float startAlpha = 1f;
    private float endTranslation = 0f;
    private float endAlpha = 1f;
    private boolean horizontal = true;
    private float animationProgress = 1f;

    public FragmentNotSwipe(Context context) {
        super(context);
    }

    public void setStartProgress(int translation, float alpha, Fragment.SwipeType swipeType) {
        startTranslation = translation;
        startAlpha = alpha;
        horizontal = swipeType == Fragment.SwipeType.LEFT || swipeType == Fragment.SwipeType.LEFT_RIGHT;
        setAnimationProgress(0f);
    }

    public void setEndProgress(float translation, float alpha) {
        endTranslation = translation;
        endAlpha = alpha;
    }

    @Override
    public float getAnimationProgress() {
        return animationProgress;
    }

    @Override
    public void setAnimationProgress(float progress) {
        animationProgress = progress;
        float translation = startTranslation + (endTranslation - startTranslation) * progress;
        if (horizontal) {
            setTranslationX(translation);
        } else {
            setTranslationY(translation);
        }
        if (getBackground() != null) {
            float alpha = startAlpha + (endAlpha - startAlpha) * progress;
            getBackground().setAlpha((int) (alpha * 255));
        }
    }
}
