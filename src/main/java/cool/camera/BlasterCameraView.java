/*
 * Hosts the camera preview: a black, full-size layout holding a TextureView that BlasterCamera
 * draws into, plus a FocusView ring placed where the user taps. adjustAspectRatio recomputes the
 * TextureView transform at construction, on surface resize and on layout change, so that the
 * 720x1280 preview covers the view. Most public methods forward to the single BlasterCamera; the
 * record and switch calls first update an enclosing ZoomFrameLayout when one is found. takePicture
 * copies the current texture to a JPEG on a background thread and reports on the UI thread, and
 * from() finds an instance by searching down a view tree, then up through parents.
 */
package cool.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import cool.blaster.ui.MainActivity;
import cool.blaster.ui.widget.FrameLayout;
import cool.blaster.ui.widget.ZoomFrameLayout;
import cool.blaster.util.ExKt;

import java.io.File;
import java.io.FileOutputStream;

public class BlasterCameraView extends FrameLayout {

   private final BlasterCamera blasterCamera;
   private final TextureView textureView;
   private final FocusView focusView;
   /**
    * Read during field initialisation, before the constructor body runs, so it is ready for
    * focusBottomBorder just below.
    */
   private final int screenHeightPx = getResources().getDisplayMetrics().heightPixels;
   /**
    * touch ignores taps at or below this y, which lies 175 dp above the bottom of the screen.
    */
   private final float focusBottomBorder = screenHeightPx - ExKt.dpF(175);

   /**
    * Generated once per process, so every instance shares this id, and findViewById in from()
    * returns whichever match it reaches first.
    */
   private static final int VIEW_ID = ViewCompat.generateViewId();

   public BlasterCameraView(Context context, BlasterCamera.OnRecordVideoSavedListener videoSavedListener) {
      super(context);

      setId(VIEW_ID);

      focusView = new FocusView(context);
      blasterCamera = new BlasterCamera(context, videoSavedListener);

      setBackgroundColor(Color.BLACK);

      textureView = new TextureView(context);
      textureView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
         @Override
         public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

         }

         @Override
         public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Refits the preview whenever the surface size changes.
            adjustAspectRatio(width, height);
         }

         @Override
         public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView not to release the SurfaceTexture itself, which
            // leaves releasing it to whoever holds it.
            return false;
         }

         @Override
         public void onSurfaceTextureUpdated(SurfaceTexture surface) {

         }
      });

      addView(textureView);

      // The view is not measured yet in the constructor, so the screen size minus the status bar
      // stands in until onLayout supplies real bounds.
      final float
         fullScreenHeight = (screenHeightPx - ExKt.getStatusBarHeight()),
         fullScreenWidth = ExKt.getScreenWidth();

      adjustAspectRatio(fullScreenWidth, fullScreenHeight);
      blasterCamera.bindTextureView(textureView);
   }

   // Scales the 720x1280 preview to cover the view, anchored at the bottom-left corner
   public void adjustAspectRatio(float width, float height) {
      // Pads the height by 3 when it is odd (or fractional) and by 2 otherwise. For example, 2340
      // becomes 2342.
      if ((height % 2) != 0) {
         height += 3;
      } else {
         height += 2;
      }

      // setScale below replaces the matrix contents, so transforms from earlier calls do not pile
      // up.
      final Matrix matrix = textureView.getMatrix();
      float scale = 1, scaleX = 0, scaleY = 0, w = 720, h = 1280;

      // When the height is at most 1280, scale stays 1 and both offsets stay 0, so the transform
      // is the identity. Example: width 1080 and padded height 2342 give scale max(1.8297, 1.5) =
      // 1.8297.
      if (height > h) {
         scale = Math.max(height / h, width / w);

         // Continuing the example, the scaled width is 1317.4, so the view shifts left by (1317.4
         // - 1080) / 2 ≈ 118.7, which centres the overflow horizontally.
         scaleX = ((w * scale) - width) / 2;
         scaleX *= -1;
         // Half of any vertical overflow. In the example 1280 * 1.8297 equals the height, so this
         // is 0.
         scaleY = ((h * scale) - height) / 2;
      }
      // The pivot at (0, height) keeps the bottom-left corner fixed while scaling, so extra height
      // grows upward.
      matrix.setScale(scale, scale, 0, height);
      matrix.postTranslate(scaleX, scaleY);

      textureView.setTransform(matrix);
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);

      // Only recomputes when the bounds actually changed, not on every layout pass.
      if (changed) {
         adjustAspectRatio((right - left), (bottom - top));
      }
   }

   public boolean touch(MotionEvent event) {
      // Accepts only a single-pointer touch above focusBottomBorder, and only while no focus
      // animation is running. It returns true when the touch was used.
      if (!focusView.isAnimation() && event.getPointerCount() == 1 && event.getY() < focusBottomBorder) {
         blasterCamera.setFocus(event.getX(), event.getY(), getMeasuredWidth(), getMeasuredHeight());
         // Removing first is needed because addView throws if the child still has a parent;
         // re-adding puts the ring last, so it draws over the preview.
         removeView(focusView);
         addView(focusView);
         // Centres the ring horizontally on the tap and puts its bottom edge at the tap's y.
         focusView.setTranslationX(event.getX() - ((float) focusView.getMeasuredWidth() / 2));
         focusView.setTranslationY(event.getY() - ((float) focusView.getMeasuredHeight()));
         focusView.startAnimation();
         return true;
      }
      return false;
   }

   public long getStartRecordTime() {
      return blasterCamera.getStartRecordTime();
   }

   public int getCameraWidth() {
      // This is the laid-out size of the TextureView, not the resolution of the camera frames.
      return textureView.getWidth();
   }

   public int getCameraHeight() {
      return textureView.getHeight();
   }

   public void setZoom(float zoom) {
      blasterCamera.setZoom(zoom);
   }

   public void onResume() {
      blasterCamera.onResume();
      ((MainActivity) Blaster.getActivity(getContext())).setFullBrightness();
   }

   public void onPause() {
      blasterCamera.onPause();
      ((MainActivity) Blaster.getActivity(getContext())).setDefaultBrightness();
   }

   public void onDestroy() {
      blasterCamera.onDestroy();
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      blasterCamera.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   public int getState() {
      return blasterCamera.getState();
   }

   public void switchCamera() {
      final ZoomFrameLayout zoomFrameLayout = ZoomFrameLayout.from(this);
      if (zoomFrameLayout != null) {
         // Any zoom is reset before switching, so the other camera does not inherit the zoom.
         zoomFrameLayout.clearZoom();
      }
      blasterCamera.switchCamera();
   }

   public boolean isRecording() {
      return blasterCamera.isRecording();
   }

   public void stopRecord() {
      final ZoomFrameLayout zoomFrameLayout = ZoomFrameLayout.from(this);
      if (zoomFrameLayout != null) {
         // The zoom container's record state is updated before the camera stops; startRecord does
         // the same in reverse.
         zoomFrameLayout.toggleRecord(false);
      }
      blasterCamera.stopRecord();
   }

   public void startRecord(int seconds) {
      final ZoomFrameLayout zoomFrameLayout = ZoomFrameLayout.from(this);
      if (zoomFrameLayout != null) {
         zoomFrameLayout.toggleRecord(true);
      }
      blasterCamera.startRecord(seconds);
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      final ZoomFrameLayout zoomFrameLayout = ZoomFrameLayout.from(this);

      if (zoomFrameLayout != null) {
         // Each zoom change from the container pushes ZoomFrameLayout.zoomRange - 0.1f to the
         // camera.
         zoomFrameLayout.callAfterChange = () -> {
            setZoom(ZoomFrameLayout.zoomRange - 0.1f);
         };
      }
   }

   public void takePicture(File pictureFile, BlasterCamera.OnCaptureImageSavedListener imageSavedListener) {
      Blaster.runInBackground(() -> {
         try {
            try (FileOutputStream f = new FileOutputStream(pictureFile)) {
               // The output is capped at 720x1280. Example: a 1080x2400 view gives 720x1280, and
               // the draw offset of min(0, 1280 - 2400) = -1120 keeps the left 720 columns of the
               // bottom 1280 rows.
               int width = Math.min(textureView.getMeasuredWidth(), 720);
               int height = Math.min(textureView.getMeasuredHeight(), 1280);
               Bitmap bmp = textureView.getBitmap();

               Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
               Canvas c = new Canvas(b);
               c.drawBitmap(bmp, 0, Math.min(0, height - textureView.getMeasuredHeight()), null);
               // The JPEG is written at quality 85. Both bitmaps are recycled only when no
               // exception happens before that point.
               b.compress(Bitmap.CompressFormat.JPEG, 85, f);

               bmp.recycle();
               b.recycle();
            }

            Blaster.runInUI(() -> {
               if (imageSavedListener != null) {
                  imageSavedListener.onImageSaved(pictureFile);
               }
            });
         } catch (Throwable e) {
            Blaster.runInUI(() -> {
               if (imageSavedListener != null) {
                  imageSavedListener.onError(e);
               }
            });
         }
      });
   }

   /**
    * Search order: the id lookup from view downward, then a depth-first walk of its children, then
    * view itself, then the same search again from each parent in turn. It returns null only when
    * the whole chain up to the root has no match.
    */
   public static BlasterCameraView from(View view) {
      View v = view.findViewById(VIEW_ID);
      if (v instanceof BlasterCameraView) {
         return (BlasterCameraView)v;
      } else {
         if (view instanceof ViewGroup) {
            final BlasterCameraView found = findIn((ViewGroup) view);
            if (found != null) {
               return found;
            }
         }

         if (view instanceof BlasterCameraView) {
            return (BlasterCameraView)view;
         }
         if (view.getParent() != null && view.getParent() instanceof View) {
            return from(((View)view.getParent()));
         }
      }
      return null;
   }

   /**
    * Depth-first, pre-order search that returns the first BlasterCameraView found, or null.
    */
   private static BlasterCameraView findIn(ViewGroup g) {
      for (int i = 0; i < g.getChildCount(); i++) {
         final View c = g.getChildAt(i);
         if (c instanceof BlasterCameraView) {
            return (BlasterCameraView) c;
         } else if (c instanceof ViewGroup) {
            final BlasterCameraView r = findIn((ViewGroup) c);
            if (r != null) {
               return r;
            }
         }
      }
      return null;
   }
}
