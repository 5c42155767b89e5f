/*
 * Requests a share link using the stream user's id, posts each returned uri to showSharePopup, and
 * sends any error to handleError.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

internal suspend fun BaseStreamViewModel.shareStream(
    stream: StreamData,
) = streamsManager
    .linkShareCurrentStream(
        streamId = stream.user.id,
    )
    .catch { e ->
        handleError(e)
    }
    .collect { uri ->
        showSharePopup.postValue(uri)
    }
