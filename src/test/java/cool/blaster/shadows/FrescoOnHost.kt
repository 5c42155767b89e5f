package cool.blaster.shadows

import android.content.Context
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImagePipelineExperiments
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.drawable.DrawableFactory
import com.facebook.imagepipeline.image.CloseableImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * Fresco on the host, for tests that need images to load: its native libraries don't run under
 * Robolectric, so the pipeline keeps fetched bytes in Java memory and uses no native code, and
 * since its animated-image module (native WebP and GIF codecs) is not in the build, a stand-in
 * animated drawable factory turns any decoded image into an (empty) animation. Fresco decodes into
 * a bitmap of its pool, which Robolectric's BitmapFactory ignores: ShadowPoolBitmapFactory.java.
 */

@Implements(ImagePipelineConfig::class)
class ShadowImagePipelineConfig {
    @Implementation
    fun getMemoryChunkType(): Int = MemoryChunkType.BUFFER_MEMORY
}

@Implements(ImagePipelineExperiments::class)
class ShadowImagePipelineExperiments {
    @Implementation
    fun isNativeCodeDisabled(): Boolean = true
}

@Implements(ImagePipelineFactory::class)
class ShadowImagePipelineFactory {
    @Implementation
    fun getAnimatedDrawableFactory(context: Context?): DrawableFactory = object : DrawableFactory {
        override fun supportsImageType(image: CloseableImage) = true
        override fun createDrawable(image: CloseableImage) = AnimatedDrawable2()
    }
}
