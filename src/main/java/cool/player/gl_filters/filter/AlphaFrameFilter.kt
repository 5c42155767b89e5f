package cool.player.gl_filters.filter

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Draws a video frame that holds its colour in one half and its alpha mask (in the red channel)
 * in the other half, so the result is translucent. [alphaMaskPosition] names the mask's half.
 * All calls run on the GL thread.
 */
class AlphaFrameFilter(private val alphaMaskPosition: AlphaMaskPosition) {

    enum class AlphaMaskPosition { LEFT, RIGHT }

    private var program = 0
    private val quad = ByteBuffer.allocateDirect(QUAD.size * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().put(QUAD).apply { position(0) }

    fun setup() {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
    }

    fun release() {
        GLES20.glDeleteProgram(program)
        program = 0
    }

    fun draw(textureId: Int, stMatrix: FloatArray) {
        GLES20.glUseProgram(program)
        val alphaOffset = if (alphaMaskPosition == AlphaMaskPosition.LEFT) 0f else 0.5f
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlphaOffset"), alphaOffset)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uColorOffset"), 0.5f - alphaOffset)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        quad.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        quad.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    private companion object {
        // x, y, u, v for a full-screen triangle strip
        val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f
        )

        const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord;
            }
        """

        // Colour and mask are read from their halves; the output is premultiplied by the mask.
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            uniform mat4 uSTMatrix;
            uniform float uColorOffset;
            uniform float uAlphaOffset;
            void main() {
                float x = vTextureCoord.x * 0.5;
                vec2 colorCoord = (uSTMatrix * vec4(x + uColorOffset, vTextureCoord.y, 0.0, 1.0)).xy;
                vec2 alphaCoord = (uSTMatrix * vec4(x + uAlphaOffset, vTextureCoord.y, 0.0, 1.0)).xy;
                float alpha = texture2D(sTexture, alphaCoord).r;
                gl_FragColor = vec4(texture2D(sTexture, colorCoord).rgb * alpha, alpha);
            }
        """
    }
}
