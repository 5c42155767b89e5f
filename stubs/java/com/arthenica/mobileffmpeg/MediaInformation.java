// Replacement for mobile-ffmpeg's MediaInformation (not served): the "format" part of ffprobe's JSON and its streams.
package com.arthenica.mobileffmpeg;

import org.json.JSONObject;

import java.util.List;

public class MediaInformation {
    private final JSONObject format;
    private final List<StreamInformation> streams;

    MediaInformation(JSONObject format, List<StreamInformation> streams) {
        this.format = format;
        this.streams = streams;
    }

    /**
     * In milliseconds, as mobile-ffmpeg reports it; 0 when ffprobe gives none. For example
     * "12.345000" seconds gives 12345.
     */
    public Long getDuration() {
        return Math.round(format.optDouble("duration", 0) * 1000);
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
