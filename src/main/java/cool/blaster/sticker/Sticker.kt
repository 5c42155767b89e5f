package cool.blaster.sticker

import android.content.Context

/**
 * Holds the application context that sticker containers and elements build their views with.
 */
object Sticker {
    lateinit var context: Context
        private set

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }
}
