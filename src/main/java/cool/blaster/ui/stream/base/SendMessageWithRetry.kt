/*
 * Sends a chat message through the streams manager and retries failed attempts. On final failure
 * it removes the pending message item posted under the UUID, then reports the error as an in-app
 * notification or through handleError.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.exceptions.StreamSendMessageException
import cool.blaster.domain.entity.InAppNotification
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.retry

internal suspend fun BaseStreamViewModel.sendMessageWithRetry(
    uuid: UUID,
    streamId: Long,
    text: String,
) = streamsManager
    .sendMessage(
        uuid = uuid,
        streamId = streamId,
        text = text,
    )
    .retry(
        retries = 10,
        // A rejected message is not retried; other failures retry after a short pause.
        predicate = { cause ->
            when (cause) {
                is StreamSendMessageException -> false
                else -> {
                    // Pausing inside the predicate spaces out attempts: at most 11 attempts run,
                    // with up to about 2 seconds of pauses in total.
                    delay(200L)

                    true
                }
            }
        },
    )
    .catch { e ->
        removeUserMessageItem.postValue(uuid)

        // A rejection with a non-empty localized message is offered as an error notification; an
        // empty or missing message goes to handleError.
        when (e) {
            is StreamSendMessageException -> e
                .localizedMessage
                ?.takeIf { it.isNotEmpty() }
                ?.let { InAppNotification.Error(e) }
                ?.let { notificationManager.offerEvent(it) }
                ?: handleError(e)

            else -> handleError(e)
        }
    }
    .collect()
