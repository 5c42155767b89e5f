/*
 * Runtime exception holding an ErrorResponse; its message falls back to empty when the localized
 * message is null.
 */
package cool.blaster.api.exceptions

import cool.blaster.api.data.ErrorResponse

class StreamSendMessageException(val error: ErrorResponse) : RuntimeException(error.localizedMessage ?: "")
