package cool.blaster.ui.widget

import android.net.Uri
import cool.blaster.app.Application

object MediaView {

    /**
     * Loads the image into Fresco's bitmap memory cache ahead of its card; null is skipped.
     */
    fun imageAddToMainCache(uri: Uri?) {
        uri?.let { Application.prefetchImage(it) }
    }
}
