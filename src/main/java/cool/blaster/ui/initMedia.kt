/*
 * Prepares sound, sharing and emoji on the Default dispatcher, then initializes the media
 * controller once that block finishes.
 */
package cool.blaster.ui

import cool.blaster.app.MediaController
import cool.blaster.app.ShareController
import cool.blaster.app.SoundPlay
import cool.emoji.Emoji
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initMedia() {
	withContext(Dispatchers.Default) {
		SoundPlay.invoke()
		// Touching the object initializes it off the main thread
		val shareController = ShareController
		// Loads emoji for every index pair from 0..7 by 0..3, 32 calls in all.
		for (i in 0..7) {
			for (i2 in 0..3) {
				Emoji.loadEmoji(i, i2)
			}
		}
	}
	MediaController.init("MainActivity.onCreate")
}
