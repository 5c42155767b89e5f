// Stand-in for pedroSG94 rtplibrary's TakePhotoCallback (not served).
package com.pedro.rtplibrary.view;

import android.graphics.Bitmap;

public interface TakePhotoCallback {
    void onTakePhoto(Bitmap bitmap);
}
