// Replacement for mobile-ffmpeg's FFprobe (not served): runs Debian's ffprobe binary and reads its JSON output.
package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FFprobe {
    static final String BINARY = "/usr/bin/ffprobe";

    /**
     * Null when ffprobe fails or its output cannot be read.
     */
    public static MediaInformation getMediaInformation(String path) {
        StringBuilder output = new StringBuilder();
        // Unlike mobile-ffmpeg's in-process run, a child process runs here; Config.run merges its
        // stderr into the output, so -v quiet keeps logs out of the JSON.
        int rc = Config.run(BINARY, new String[]{"-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", path}, output);
        if (rc != Config.RETURN_CODE_SUCCESS) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(output.toString());
            JSONObject format = json.optJSONObject("format");
            List<StreamInformation> streams = new ArrayList<>();
            JSONArray streamsJson = json.optJSONArray("streams");
            if (streamsJson != null) {
                for (int i = 0; i < streamsJson.length(); i++) {
                    streams.add(new StreamInformation(streamsJson.getJSONObject(i)));
                }
            }
            return new MediaInformation(format != null ? format : new JSONObject(), streams);
        } catch (JSONException e) {
            return null;
        }
    }
}
