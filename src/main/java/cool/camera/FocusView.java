/*
 * Draws the tap-to-focus ring: a view fixed at FOCUS_SIZE square whose stroked circle takes its
 * size and colour from an animation progress value. startAnimation sets the isAnimation flag,
 * which BlasterCameraView checks to ignore taps; the completion callback clears the flag after the
 * 320 ms run.
 */
package cool.camera;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cool.blaster.R;
import cool.blaster.app.AnimationController;
import cool.blaster.util.ExKt;

public class FocusView extends View implements AnimationController.ProgressAnimation {

   public static final int FOCUS_SIZE = (int) ExKt.dpF(56);
   private static final float STROKE_SIZE = ExKt.dpF(0.5f);
   /**
    * The paint is static and shared by every instance, so the colour set in setAnimationProgress
    * affects all FocusViews.
    */
   private static final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   static {
      focusPaint.setColor(ExKt.getColor(R.color.white));
      focusPaint.setStrokeWidth(STROKE_SIZE * 2);
      focusPaint.setStyle(Paint.Style.STROKE);
   }

   private boolean isAnimation = false;
   private float
           focusSize = FOCUS_SIZE,
           progress = 0f;

   private AnimatorSet animatorSet;


   public FocusView(Context context) {
      super(context);
   }

   @Override
   public void onDraw(Canvas canvas) {
      // At progress 0 the size is 0 and nothing is drawn.
      if (focusSize > 0) {
         // Centre the circle inside the fixed FOCUS_SIZE square
         float startSize = (FOCUS_SIZE - focusSize) / 2;
         // Inset by STROKE_SIZE, which is half the stroke width, so the stroke stays inside the
         // oval's box. Example: progress 0.5 gives a 28 dp circle starting at 14 dp, drawn from
         // 14.5 to 41.5 dp.
         canvas.drawOval(startSize + STROKE_SIZE, startSize + STROKE_SIZE, startSize + focusSize - STROKE_SIZE, startSize + focusSize - STROKE_SIZE, focusPaint);
      }
   }

   public boolean isAnimation() {
      return isAnimation;
   }

   public void startAnimation() {
      isAnimation = true;
      // A running animation is cancelled before a new one starts.
      if (animatorSet != null) {
         animatorSet.cancel();
         animatorSet = null;
      }

      animatorSet =
         AnimationController.Companion.newInstance(true)
            .setDuration(320)
            .progressReverse(this)
            .start(() -> {
               animatorSet = null;
               isAnimation = false;
               return null;
            });
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The parent's specs are ignored, so the view is always FOCUS_SIZE square; touch relies on
      // this when centring it.
      super.onMeasure(
         MeasureSpec.makeMeasureSpec(FOCUS_SIZE, MeasureSpec.EXACTLY),
         MeasureSpec.makeMeasureSpec(FOCUS_SIZE, MeasureSpec.EXACTLY)
      );
   }

   @Override
   public float getAnimationProgress() {
      return progress;
   }

   @Override
   public void setAnimationProgress(float progress) {
      this.progress = progress;
      // The size scales linearly with progress, and the colour comes from ExKt.rangeColor with the
      // reversed progress.
      this.focusSize = FOCUS_SIZE * progress;
      focusPaint.setColor(ExKt.rangeColor(ExKt.getColor(R.color.white), 0, ExKt.reverse(progress)));
      invalidate();
   }


   @Override
   public boolean hasOverlappingRendering() {
      // Returning false lets alpha be applied without an offscreen layer.
      return false;
   }
}
