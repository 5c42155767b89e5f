// Replacement for mobile-ffmpeg's StreamInformation (not served): one entry of "streams" in ffprobe's JSON.
package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamInformation {
    private final JSONObject stream;

    StreamInformation(JSONObject stream) {
        this.stream = stream;
    }

    /**
     * "video", "audio", "subtitle", "data" or "attachment"; null when absent.
     */
    public String getType() {
        return stream.has("codec_type") ? stream.optString("codec_type") : null;
    }

    /**
     * The pixel format of a video stream, such as "yuv420p", or the sample format of an audio
     * stream; null when absent.
     */
    public String getFormat() {
        if (stream.has("pix_fmt")) return stream.optString("pix_fmt");
        return stream.has("sample_fmt") ? stream.optString("sample_fmt") : null;
    }

    public Long getWidth() {
        return stream.has("width") ? stream.optLong("width") : null;
    }

    public Long getHeight() {
        return stream.has("height") ? stream.optLong("height") : null;
    }

    /**
     * A tag of the stream, such as "rotate"; null when the stream has no such tag. Newer ffprobe
     * gives the rotation as display matrix side data instead of a "rotate" tag, counter-clockwise:
     * its -90 is read as the tag's clockwise "90".
     */
    public String getMetadata(String key) {
        JSONObject tags = stream.optJSONObject("tags");
        if (tags != null && tags.has(key)) return tags.optString(key);
        JSONArray sideData = stream.optJSONArray("side_data_list");
        if ("rotate".equals(key) && sideData != null) {
            for (int i = 0; i < sideData.length(); i++) {
                JSONObject item = sideData.optJSONObject(i);
                if (item != null && item.has("rotation")) {
                    return String.valueOf(((-item.optInt("rotation")) % 360 + 360) % 360);
                }
            }
        }
        return null;
    }
}
