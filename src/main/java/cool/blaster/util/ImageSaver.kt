/*
 * When run, writes the bytes of an image's first plane to a file and then releases both the image
 * and the stream. Failures are logged rather than thrown.
 */
package cool.blaster.util

import android.media.Image
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class ImageSaver(
    private val image: Image,
    private val file: File
) : Runnable {
    override fun run() {
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        // Copies the plane into the array first, because the buffer cannot be used once the image
        // is closed.
        buffer[bytes]
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(file)
            output.write(bytes)
        } catch (e: IOException) {
            printLogError(e, output)
        } finally {
            image.close()
        }
        try {
            output?.close()
        } catch (e: IOException) {
            printLogError(e, output)
        }
    }

    private fun printLogError(e: IOException, output: FileOutputStream?) {
        // Code 2 means the stream was never opened. Code 1 means it opened and a later step
        // failed.
        Log.e("CreatePhotoLog", "error#${if (output == null) 2 else 1}", e)
    }
}
