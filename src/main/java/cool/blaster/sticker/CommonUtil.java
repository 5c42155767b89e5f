package cool.blaster.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Assorted utility methods. */
public class CommonUtil {
  private CommonUtil() {
    // constructor intended to be private
  }

  // construct a dimension using a resource ID to get the size in pixels
  public static int dimen(int resourceId, Context c) {
    Resources r = c.getResources();
    // A pixel offset truncates the dimension instead of rounding it.
    return r.getDimensionPixelOffset(resourceId);
  }

  /**
   * Copies a {@link MotionEvent} by invoking its {@code copy} method through reflection.
   *
   * @param event MotionEvent to copy.
   * @return A clone of the event.
   */
  public static MotionEvent copyMotionEvent(MotionEvent event) {
    Method m;
    MotionEvent e = null;
    try {
      m = MotionEvent.class.getMethod("copy");
    } catch (NoSuchMethodException e1) {
      e1.printStackTrace();
      m = null;
    }
    // Returns null when the invoked method is inaccessible or throws. Those errors are only
    // printed.
    try {
      e = m != null ? (MotionEvent) m.invoke(event) : MotionEvent.obtain(event);
    } catch (IllegalAccessException ex) {
      ex.printStackTrace();
    } catch (InvocationTargetException ex) {
      ex.printStackTrace();
    }
    return e;
  }
}
