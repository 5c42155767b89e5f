package cool.blaster.sticker;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An element placed in a TrashElementContainerView: a view of the given size whose centre sits
 * mMoveX, mMoveY away from the container's centre, scaled by mScale and turned by mRotate
 * degrees around its centre.
 */
public abstract class AnimationElement {
    private static long nextId = 0;

    /**
     * Unique among the elements made in this process.
     */
    public final long id;
    protected final float mOriginWidth;
    protected final float mOriginHeight;
    public float mMoveX = 0;
    public float mMoveY = 0;
    public float mScale = 1;
    public float mRotate = 0;
    protected View mContentView;
    protected ViewGroup mContainer;

    public AnimationElement(float width, float height) {
        synchronized (AnimationElement.class) {
            id = nextId++;
        }
        mOriginWidth = width;
        mOriginHeight = height;
    }

    protected abstract View initView();

    public View getContentView() {
        return mContentView;
    }

    void add(ViewGroup container) {
        mContainer = container;
        if (mContentView == null) {
            mContentView = initView();
        }
        container.addView(mContentView, new FrameLayout.LayoutParams((int) mOriginWidth, (int) mOriginHeight));
        update();
    }

    void remove() {
        if (mContainer != null && mContentView != null) {
            mContainer.removeView(mContentView);
        }
        mContainer = null;
    }

    /**
     * Applies the move, scale and rotation to the view.
     */
    public void update() {
        if (mContainer == null || mContentView == null) return;
        mContentView.setTranslationX(mContainer.getWidth() / 2f - mOriginWidth / 2f + mMoveX);
        mContentView.setTranslationY(mContainer.getHeight() / 2f - mOriginHeight / 2f + mMoveY);
        mContentView.setScaleX(mScale);
        mContentView.setScaleY(mScale);
        mContentView.setRotation(mRotate);
    }

    /**
     * Whether the container point x, y falls on the turned and scaled element.
     */
    boolean contains(float x, float y) {
        if (mContentView == null || mContentView.getVisibility() != View.VISIBLE) return false;
        float centerX = mContentView.getTranslationX() + mOriginWidth / 2f;
        float centerY = mContentView.getTranslationY() + mOriginHeight / 2f;
        Matrix inverse = new Matrix();
        inverse.setRotate(-mRotate, centerX, centerY);
        inverse.postScale(1 / mScale, 1 / mScale, centerX, centerY);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return Math.abs(point[0] - centerX) <= mOriginWidth / 2f && Math.abs(point[1] - centerY) <= mOriginHeight / 2f;
    }
}
