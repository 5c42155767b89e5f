package cool.player.gl_filters

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import com.google.android.exoplayer2.SimpleExoPlayer
import cool.player.gl_filters.filter.AlphaFrameFilter
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * A transparent GL surface that shows a player's video through [glFilter]. Without a filter the
 * view stays clear.
 */
class EPlayerTranslucentView(context: Context) : GLSurfaceView(context) {

    var player: SimpleExoPlayer? = null
        private set

    /** Replaced on the GL thread before the next frame is drawn. */
    var glFilter: AlphaFrameFilter? = null
        set(value) {
            field = value
            queueEvent { renderer.changeFilter(value) }
        }

    private val renderer = Renderer()

    init {
        setEGLContextClientVersion(2)
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderOnTop(true)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setSimpleExoPlayer(player: SimpleExoPlayer) {
        this.player = player
        queueEvent { renderer.surface?.let { player.setVideoSurface(it) } }
    }

    private inner class Renderer : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        var surface: Surface? = null
        private var surfaceTexture: SurfaceTexture? = null
        private var textureId = 0
        private var filter: AlphaFrameFilter? = null
        private var frameAvailable = false
        private val stMatrix = FloatArray(16)

        fun changeFilter(newFilter: AlphaFrameFilter?) {
            filter?.release()
            filter = newFilter?.also { it.setup() }
        }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            textureId = textures[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            val oldSurface = surface
            val oldSurfaceTexture = surfaceTexture
            surfaceTexture = SurfaceTexture(textureId).also { it.setOnFrameAvailableListener(this) }
            surface = Surface(surfaceTexture).also { newSurface -> player?.setVideoSurface(newSurface) }
            oldSurface?.release()
            oldSurfaceTexture?.release()
            // A new EGL context drops the old program, so the filter is built again.
            filter?.setup()
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            synchronized(this) {
                if (frameAvailable) {
                    surfaceTexture?.updateTexImage()
                    surfaceTexture?.getTransformMatrix(stMatrix)
                    frameAvailable = false
                }
            }
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            filter?.draw(textureId, stMatrix)
        }

        override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
            synchronized(this) { frameAvailable = true }
            requestRender()
        }
    }
}
