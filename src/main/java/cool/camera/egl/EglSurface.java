package cool.camera.egl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * A window surface of an EglCore. Drawing goes to the surface made current last.
 */
public class EglSurface {
    private final EglCore core;
    private EGLSurface surface;

    EglSurface(EglCore core, EGLSurface surface) {
        this.core = core;
        this.surface = surface;
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(core.display, surface, surface, core.context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * False when the frame could not be shown, for example because the window is gone.
     */
    public boolean swap() {
        return EGL14.eglSwapBuffers(core.display, surface);
    }

    /**
     * Time stamp of the next swapped frame, in nanoseconds, as an encoder surface records it.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(core.display, surface, nsecs);
    }

    public void release() {
        if (core.display != null && surface != null) {
            EGL14.eglDestroySurface(core.display, surface);
        }
        surface = null;
    }
}
