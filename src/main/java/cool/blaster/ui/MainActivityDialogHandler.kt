/*
 * Acts on a loaded dialog by passing its last message to MessagesController and then opening a
 * chat screen for its user.
 */
package cool.blaster.ui

import android.content.Intent
import cool.blaster.api.data.DialogData
import cool.blaster.im.MessagesController
import cool.blaster.ui.chat.ChatFragment

internal class MainActivityDialogHandler(private val userId: Long, private val activity: MainActivity, private val intent: Intent) : Function1<DialogData, Unit> {

	override fun invoke(dialog: DialogData) {
		// A dialog without a last message skips this step.
		dialog.getLastMessage()?.let(MessagesController::newMessage)
		activity.addFragment(ChatFragment.newInstance(userId, dialog.user))
	}

}
