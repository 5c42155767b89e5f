/*
 * Sets up the stream-casting tutorial screen's loading, content and error state by delegating to
 * LceControllerImpl. Once, at construction in viewModelScope, it runs a load step that combines
 * four image fetches with zip.
 */
package cool.blaster.ui.stream.casting.tutorial

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.app.Application
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.util.ImageUtil
import cool.blaster.util.zip
import kotlinx.coroutines.flow.flow

/**
 * The content type is Unit, so a successful load carries no data.
 */
class StreamCastTutorialViewModel : ViewModel(), LceController<Unit> by LceControllerImpl() {

    init {

        // Preloads all tutorial slide images before the content is shown
        setup(
            scope = viewModelScope,
            loadData = zip<Unit, Unit>(
                flow {

                    // Application.context!! throws NullPointerException if the context is still
                    // null at this point.
                    ImageUtil.loadAnimatedImageURL(
                        context = Application.context!!,
                        url = "https://cdn.app.example/images/live-tutor-slide-1.webp",
                    )

                    // Emits only after the load call returns, so each flow's single Unit marks its
                    // image as fetched.
                    emit(Unit)
                },
                flow {

                    // Slide 1's bottom image uses loadImageURL instead of the animated loader used
                    // for the other three URLs.
                    ImageUtil.loadImageURL(
                        context = Application.context!!,
                        url = "https://cdn.app.example/images/live-tutor-slide-1-bottom.webp",
                    )

                    emit(Unit)
                },
                flow {

                    ImageUtil.loadAnimatedImageURL(
                        context = Application.context!!,
                        url = "https://cdn.app.example/images/live-tutor-slide-2.webp",
                    )

                    emit(Unit)
                },
                flow {

                    ImageUtil.loadAnimatedImageURL(
                        context = Application.context!!,
                        url = "https://cdn.app.example/images/live-tutor-slide-3.webp",
                    )

                    emit(Unit)
                }
            ) {

            },
        )
    }
}
