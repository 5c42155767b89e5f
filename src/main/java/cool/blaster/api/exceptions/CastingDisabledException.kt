package cool.blaster.api.exceptions

import cool.blaster.api.data.stream.CreateStreamErrorResponse

/**
 * При попытке запустить трансляцию пришел ответ с ошибкой
 */
class CastingDisabledException(val createStreamResponse: CreateStreamErrorResponse) : RuntimeException(createStreamResponse.message ?: "")
