// Replacement for mobile-ffmpeg's FFmpeg (not served): runs Debian's ffmpeg binary with the same arguments.
package com.arthenica.mobileffmpeg;

public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";

    /**
     * The arguments are those after the program name, as in mobile-ffmpeg. Returns
     * Config.RETURN_CODE_SUCCESS, Config.RETURN_CODE_CANCEL or another code for a failure; the
     * output is kept for Config.getLastCommandOutput.
     */
    public static int execute(String[] arguments) {
        return Config.run(BINARY, arguments, new StringBuilder());
    }
}
