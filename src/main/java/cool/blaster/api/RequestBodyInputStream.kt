/*
 * Streams a caller-supplied InputStream into a request body with an optional progress callback. It
 * uses the same 8192-byte chunk loop and flush-per-chunk approach, measured against available() at
 * the start. Content length is left as unknown.
 */
package cool.blaster.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.InputStream

class RequestBodyInputStream(
    private val inputStream: InputStream,
    private val contentType: MediaType?,
    private val progressCallback: ((progress: Float) -> Unit)? = null
) : RequestBody() {

    override fun contentType(): MediaType? {
        return contentType
    }

    override fun writeTo(sink: BufferedSink) {
        val total: Long = inputStream.available().toLong()
        var read = 0L

        inputStream.source().use { source ->
            while (true) {
                val readLength = source.read(sink.buffer, 8192L)
                if (readLength > 0L) read += readLength

                sink.flush()

                // Reports 0 instead of dividing when available() gave 0.
                val progress = if (total > 0) read.toFloat() / total else 0f
                progressCallback?.invoke(progress)

                if (readLength == -1L) {
                    break // Read over
                }
            }
        }
    }

    override fun contentLength(): Long {
        return -1
    }
}
