package cool.blaster.ui.camera

import android.widget.EditText
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.R
import cool.blaster.app.StreamsManager
import cool.blaster.data.storage.StorageModule
import cool.blaster.ui.stream.casting.tutorial.StreamCastTutorialFragment
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 * A null tutorial flag counts as not seen. Until it is seen, the camera is paused and the tutorial
 * is shown instead of creating a stream. Otherwise the stream is created behind the splash, and
 * its result, success or failure, goes to StreamCreateCollector.
 */
internal suspend fun CreateCardFragment.onCreateStreamClickedBody() {
    if (StorageModule.isStreamTutorialSeen.valueOrNull == true) {
        val title = requireView().findViewById<EditText>(R.id.streamName).text.toString()
        flow<Result<StreamData>> { StreamsManager.createStream(title).collect(StreamDataResultCollector(this)) }
            .catch { EmitStreamFailure(this, it)() }
            .onStart { ShowStreamSplash(this@onCreateStreamClickedBody)() }
            .onCompletion { HideStreamSplash(this@onCreateStreamClickedBody)() }
            .collect(StreamCreateCollector(this))
    } else {
        camera?.onPause()
        addFragment(StreamCastTutorialFragment())
    }
}
