/*
 * Immutable value holding a video's duration and pixel size; toString prints all three fields.
 */
package cool.camera;

public class BlasterVideo {

   public final long duration;
   public final int width;
   public final int height;

   public BlasterVideo(long duration, int width, int height) {
      this.duration = duration;
      this.width = width;
      this.height = height;
   }

   @Override
   public String toString() {
      return "[duration=" + duration + ";" +
             "width=" + width + ";" +
             "height=" + height + "]";
   }
}
