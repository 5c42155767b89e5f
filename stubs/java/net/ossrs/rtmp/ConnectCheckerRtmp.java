// Stand-in for the RTMP publisher's connection callbacks (net.ossrs.rtmp in pedroSG94 rtplibrary, not served).
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
