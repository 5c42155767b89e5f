/*
 * Loads images from a URL through the Fresco pipeline, either as a static bitmap or as an animated
 * drawable. Each kind has a callback form, which subscribes to a data source and reports a Result.
 * Each also has a suspend form, which wraps the callback in a CompletableDeferred and awaits it.
 * Subscribers run on CallerThreadExecutor, so callbacks fire on whichever thread delivers the data
 * source update. The static loader uses Application.frescoPipeline, while the animated one uses
 * the global Fresco pipeline.
 */
package cool.blaster.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import cool.blaster.app.Application
import kotlinx.coroutines.CompletableDeferred

object ImageUtil {

    fun loadImageURL(
        context: Context,
        url: String,
        progressive: Boolean,
        width: Int,
        height: Int,
        onResult: (Result<Bitmap>) -> Unit
    ) {
        // Resizing is requested only when both sizes are positive, so width 300 with height 0
        // decodes at full size.
        val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).run {
            if (width > 0 && height > 0)
                setResizeOptions(ResizeOptions.forDimensions(width, height))
            build()
        }
        val dataSource = Application.frescoPipeline.fetchDecodedImage(request, context)
        // The bitmap belongs to the data source, which is closed right after onResult returns, so
        // the bitmap is only usable inside the callback.
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                when {
                    // Only a finished source with a bitmap succeeds. Otherwise failureCause is
                    // reported, and if there is none, an IllegalStateException.
                    dataSource.isFinished && bitmap != null -> {
                        onResult(Result.success(bitmap))
                        dataSource.close()
                    }
                    else -> (dataSource.failureCause ?: IllegalStateException("¯\\_(ツ)_/¯")).let {
                        onResult(Result.failure(it))
                    }
                }
            }

            // Closes this source, then reports its failure cause.
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                dataSource.close()
                (dataSource.failureCause ?: error("¯\\_(ツ)_/¯")).let {
                    onResult(Result.failure(it))
                }
            }
        }, CallerThreadExecutor.getInstance())
    }

    suspend fun loadImageURL(
        context: Context,
        url: String,
        progressive: Boolean = false,
        width: Int = 0,
        height: Int = 0
    ): Bitmap {
        // Turns the callback into a suspend result. A second complete call is ignored, so the
        // first result wins. The bitmap is copied, since the data source that backs it is closed
        // before the caller resumes.
        val bitmapDeferrer = CompletableDeferred<Bitmap>()
        loadImageURL(context, url, progressive, width, height) { result ->
            result.onSuccess {
                // Makes an immutable copy with the same config while the source is still open.
                bitmapDeferrer.complete(it.copy(it.config, false))
            }.onFailure {
                bitmapDeferrer.completeExceptionally(it)
            }
        }
        // Suspends until the callback completes the deferred. A failure is rethrown here to the
        // caller.
        return bitmapDeferrer.await()
    }

    fun loadAnimatedImageURL(
        context: Context,
        url: String,
        onResult: (Result<AnimatedDrawable2>) -> Unit
    ) {
        val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setLocalThumbnailPreviewsEnabled(true)
            .build()
        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context)
        // Obtained once per call and used in the subscriber to turn the decoded image into a
        // drawable.
        val animatedDrawableFactory = Fresco.getImagePipelineFactory().getAnimatedDrawableFactory(context)
        dataSource.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                val imageReference = dataSource.result!!
                // result is itself a clone. clone() takes a second reference, so the image stays
                // held for the drawable after the first is closed below and the finished data
                // source is closed by BaseDataSubscriber.
                val image = imageReference.clone().get()
                animatedDrawableFactory!!.createDrawable(image).also {
                    onResult(Result.success(it as AnimatedDrawable2))
                }
                imageReference.close()
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                onResult(Result.failure(dataSource.failureCause!!))
            }
        }, CallerThreadExecutor.getInstance())
    }

    suspend fun loadAnimatedImageURL(
        context: Context,
        url: String
    ): AnimatedDrawable2 {
        // No copy is made here, since the drawable keeps its own cloned image reference.
        val drawableDeferrer = CompletableDeferred<AnimatedDrawable2>()
        loadAnimatedImageURL(context, url) { result ->
            result.onSuccess {
                drawableDeferrer.complete(it)
            }.onFailure {
                drawableDeferrer.completeExceptionally(it)
            }
        }
        // Suspends until the subscriber succeeds or fails. A failure is rethrown to the caller.
        return drawableDeferrer.await()
    }
}
