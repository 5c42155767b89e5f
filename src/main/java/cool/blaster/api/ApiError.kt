/*
 * Holds an HTTP code, message and optional cause; isCanceled is true only when httpCode equals
 * CODE_CANCELED (-2).
 */
package cool.blaster.api

data class ApiError(val httpCode: Int, val message: String?, val exception: Throwable? = null){

    val isCanceled: Boolean
        get() = httpCode == CODE_CANCELED

    companion object {
        const val CODE_CANCELED = -2
    }
}
