package cool.camera.egl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera frames from its SurfaceTexture into the current EGL surface of
 * surfaceWidth x surfaceHeight. The frame is scaled by scaleX and scaleY so it fills the surface
 * (the overflow is cropped at the centre), and further by the zoom from setScale. It must be built
 * and used on the thread whose EGL context is current.
 */
public class EglRender {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Index 0, the only filter, shows the frame as it is; setShader falls back to it for any other
     * index.
     */
    private static final String[] FRAGMENT_SHADERS = {
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n"
    };

    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final float scaleX;
    private final float scaleY;
    private final int surfaceWidth;
    private final int surfaceHeight;
    private final FloatBuffer vertexBuffer = toBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = toBuffer(TEX_COORDS);
    private final float[] mvpMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private int program;
    private int shaderIndex = 0;
    private volatile float zoom = 1f;
    private volatile boolean matrixDirty = true;

    /**
     * The camera preview size and the camera API in use are taken for the caller's record; the
     * texture transform of the SurfaceTexture already carries the frame's rotation for both APIs.
     */
    public EglRender(Context context, float scaleX, float scaleY, int surfaceWidth, int surfaceHeight,
                     int cameraPreviewWidth, int cameraPreviewHeight, boolean useCamera2) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        surfaceTexture = new SurfaceTexture(textureId);
        Matrix.setIdentityM(texMatrix, 0);
        program = createProgram(FRAGMENT_SHADERS[0]);
    }

    /**
     * The texture the camera draws into.
     */
    public SurfaceTexture getSurface() {
        return surfaceTexture;
    }

    /**
     * Zoom on top of the fill scale, 1 for none. It may be called from any thread and takes effect
     * with the next frame.
     */
    public void setScale(float zoom) {
        this.zoom = zoom;
        matrixDirty = true;
    }

    public void setMatrix() {
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, scaleX * zoom, scaleY * zoom, 1f);
        matrixDirty = false;
    }

    public void setShader(int index) {
        if (index < 0 || index >= FRAGMENT_SHADERS.length) index = 0;
        if (index == shaderIndex) return;
        GLES20.glDeleteProgram(program);
        program = createProgram(FRAGMENT_SHADERS[index]);
        shaderIndex = index;
    }

    /**
     * Latches the newest camera frame into the texture.
     */
    public void update() {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
    }

    public void drawCore() {
        if (matrixDirty) setMatrix();
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Time stamp of the latched frame, in nanoseconds.
     */
    public long getPresentationTime() {
        return surfaceTexture.getTimestamp();
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        surfaceTexture.release();
    }

    private static int createProgram(String fragmentShader) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The shaders stay attached to the program, so they can be flagged for deletion now.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
