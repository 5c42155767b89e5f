package cool.camera.recorder;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Records one video part. The owner draws each frame into getSurface, which exists from start on,
 * and then calls frameAvailableSoon; the part is finished with frameAvailableSoon(..., true)
 * followed by release.
 */
public abstract class BaseRecorder {
    protected int index;
    protected File outputVideoFile;

    protected BaseRecorder(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Must be called before start: the index is part of the output file's name.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The written file, known from start on.
     */
    public File getOutputVideoFile() {
        return outputVideoFile;
    }

    /**
     * Null until start.
     */
    public abstract Surface getSurface();

    public abstract void start() throws IOException;

    public abstract boolean isRecording();

    /**
     * Takes the encoded output of the frames drawn so far; with endOfStream the video ends here.
     */
    public abstract void frameAvailableSoon(SurfaceTexture surfaceTexture, boolean endOfStream);

    public abstract void release();
}
