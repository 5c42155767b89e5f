/*
 * Carries a camera failure message, with optional localized text and cause.
 */
package cool.blaster.api.data

data class CameraError(
    val message: String,
    val localizedMessage: String? = null,
    val throwable: Throwable? = null
)
