// Stand-in for butterflytv rtmp-client (not served): there is no native RTMP reader here, so open always fails to connect.
package net.butterflytv.rtmp_client;

import java.io.IOException;

public class RtmpClient {

    public static final int OPEN_CONNECT_STREAM = -3;

    public void open(String url, boolean isPublishMode) throws RtmpIOException {
        throw new RtmpIOException(OPEN_CONNECT_STREAM);
    }

    public int read(byte[] data, int offset, int size) throws RtmpIOException {
        throw new RtmpIOException(OPEN_CONNECT_STREAM);
    }

    public void close() {
    }

    public static class RtmpIOException extends IOException {

        public final int errorCode;

        public RtmpIOException(int errorCode) {
            super("RTMP error " + errorCode);
            this.errorCode = errorCode;
        }
    }
}
