// Replacement for mobile-ffmpeg's LogCallback (not served): receives one line of ffmpeg output.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
