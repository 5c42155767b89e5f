/*
 * Uploads the content behind a Uri through the Android content resolver. Data is copied to the
 * sink in chunks of up to 8192 bytes. After each chunk the fraction sent is passed to
 * parentMethod.onProgress. The length is reported as unknown, so no fixed Content-Length is
 * declared.
 */
package cool.blaster.api

import android.net.Uri
import cool.blaster.api.method.Method
import cool.blaster.app.Application
import cool.blaster.util.toMediaType
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * На вход можно создавать из любого Uri
 */
class ProgressRequestBody(
    private val parentMethod: Method<*>,
    private val uri: Uri
) : RequestBody() {

    override fun writeTo(sink: BufferedSink) {
        val context = Application.context
        // If the context is null, nothing is opened and the body is written empty.
        val inputStream = context?.contentResolver?.openInputStream(uri)
        // The total is taken once from available(). For example, with a total of 20000, reads of
        // 8192, 8192 and 3616 report about 0.41, 0.82 and 1.0.
        val total: Long? = inputStream?.available()?.toLong()
        var read = 0L

        inputStream
            ?.source()
            ?.use { source ->

                while (true) {
                    val readLength = source.read(sink.buffer, 8192L)
                    if (readLength > 0L) read += readLength

                    sink.flush()

                    // Progress is skipped when the total is unknown or zero, which avoids dividing
                    // by zero.
                    total?.takeIf { it > 0 }?.apply {
                        val progress = read.toFloat() / this
                        parentMethod.onProgress(progress)
                    }

                    // The final -1 read has already flushed and repeated the last progress value
                    // before the loop stops.
                    if (readLength == -1L) {
                        break // Read over
                    }
                }
            }
    }

    override fun contentType(): MediaType? {
        // Falls back to image/jpeg when no type can be derived from the Uri.
        return uri.toMediaType()
            ?: "image/jpeg".toMediaTypeOrNull()
    }

    override fun contentLength(): Long {
        return -1
    }

}
