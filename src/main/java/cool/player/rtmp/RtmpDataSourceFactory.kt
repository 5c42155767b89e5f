package cool.player.rtmp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import net.butterflytv.rtmp_client.RtmpClient

/**
 * Builds data sources that read an RTMP stream through [RtmpClient]. A failed connect surfaces as
 * RtmpClient.RtmpIOException, which the player reports as the error's cause.
 */
class RtmpDataSourceFactory : DataSource.Factory {

    override fun createDataSource(): DataSource = RtmpDataSource()

    private class RtmpDataSource : BaseDataSource(true) {

        private var rtmpClient: RtmpClient? = null
        private var uri: Uri? = null

        override fun open(dataSpec: DataSpec): Long {
            transferInitializing(dataSpec)
            rtmpClient = RtmpClient().also { it.open(dataSpec.uri.toString(), false) }
            uri = dataSpec.uri
            transferStarted(dataSpec)
            return C.LENGTH_UNSET.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            val bytesRead = checkNotNull(rtmpClient).read(buffer, offset, readLength)
            // The client gives -1 at the end of the stream.
            if (bytesRead == -1) return C.RESULT_END_OF_INPUT
            bytesTransferred(bytesRead)
            return bytesRead
        }

        override fun getUri(): Uri? = uri

        override fun close() {
            if (uri != null) {
                uri = null
                transferEnded()
            }
            rtmpClient?.close()
            rtmpClient = null
        }
    }
}
