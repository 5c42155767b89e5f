package cool.blaster.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Robolectric's BitmapFactory ignores inBitmap; Fresco decodes into a bitmap of its pool and wants that one back. */
@Implements(BitmapFactory.class)
public class ShadowPoolBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        return opts != null && opts.inBitmap != null ? opts.inBitmap : decoded;
    }
}
