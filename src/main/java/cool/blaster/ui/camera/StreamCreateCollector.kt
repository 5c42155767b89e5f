/*
 * Collects the result of creating a stream. On success it pauses the camera, adds a casting
 * fragment for the returned stream data and empties the stream name field. On failure it notifies
 * the user instead. A casting ban shows when the ban ends, and any other error shows an
 * internal-error toast and reports the throwable. The Result input matches what
 * StreamDataResultCollector and EmitStreamFailure emit.
 */
package cool.blaster.ui.camera

import android.widget.EditText

import cool.blaster.R
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.exceptions.CastingDisabledException
import cool.blaster.ui.stream.casting.StreamCastingFragment
import cool.blaster.util.TimeUtil
import cool.blaster.util.activity
import cool.blaster.util.sendThrowable
import cool.blaster.util.toast

import kotlinx.coroutines.flow.FlowCollector

class StreamCreateCollector(private val fragment: CreateCardFragment) :
    FlowCollector<Result<StreamData>> {

    override suspend fun emit(value: Result<StreamData>) {
        if (value.isSuccess) {
            // With no camera, the pause is skipped and the casting fragment still opens.
            fragment.camera?.onPause()

            fragment.addFragment(StreamCastingFragment.newInstance(value.getOrThrow()))
            fragment.requireView().findViewById<EditText>(cool.blaster.app.R.id.streamName).setText(null)
        } else {
            // A non-success Result is a failure and always holds an exception, so the return is
            // only a null guard. For the ban, banUntil 60 becomes 60000 ms before formatting.
            when (val e = value.exceptionOrNull() ?: return) {
                is CastingDisabledException -> {
                    // banUntil is in seconds
                    activity(fragment.context)?.showSuccessNotification(
                        fragment.getString(
                            R.string.streams_err_not_allowed,
                            TimeUtil.getParsedBanDate(e.createStreamResponse.banUntil * 1000L)
                        )
                    )
                }
                else -> {
                    toast(R.string.toast_error_internal)

                    e.sendThrowable()
                }
            }
        }
    }
}
