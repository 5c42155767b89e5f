package cool.blaster.ui.camera

import android.widget.EditText
import cool.blaster.app.R
import cool.blaster.app.StreamsManager
import cool.blaster.data.storage.StorageModule
import cool.blaster.ui.stream.casting.tutorial.StreamCastTutorialFragment
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/**
 * A null tutorial flag counts as not seen. Until it is seen, the camera is paused and the tutorial
 * is shown instead of creating a stream.
 */
internal suspend fun CreateCardFragment.onCreateStreamClickedBody() {
    if (StorageModule.isStreamTutorialSeen().valueOrNull == true) {
        StreamsManager.createStream(view!!.findViewById<EditText>(R.id.streamName).text.toString())
            .onStart {
                button.gone()
                progress.visible()
                camera?.onPause()
                parentFragmentManager.beginTransaction().customAnim()
                    .add(R.id.settingsContainer, BroadcastFrameFragment())
                    .setReorderingAllowed(true).addToBackStack(null).commit()
            }
            .map { Result.success(it) }
            .catch { emit(Result.failure(it)) }
            .onEach {
                // Thrown errors arrive here as Result.failure, so collect never throws. A failure
                // or a null streamId undoes every onStart step.
                val streamId = it.getOrNull()?.streamId
                if (streamId != null) {
                    LogUtils.e { "Stream id $streamId" }
                } else {
                    button.visible()
                    progress.gone()
                    camera?.onResume()
                    removeFromBackStack()
                    toast(R.string.please_try_again_later)
                    LogUtils.e { "Create stream error ${it.exceptionOrNull()}" }
                }
            }
            .collect {}
    } else {
        camera?.onPause()
        addFragment(StreamCastTutorialFragment())
    }
}
