/*
 * Shows one user's avatar and name-with-age line, with follow and close buttons, inflating its
 * layout once in init. bind fills the views from a user and routes each button to its callback.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet

import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.util.Formatter
import cool.blaster.util.setOnClickListenerWithLock

import kotlinx.android.synthetic.main.view_stream_follow.view.*

class StreamFollowPromptView @JvmOverloads constructor(context: Context,
                                                       attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_stream_follow, this)
    }

    fun bind(user: UserData, onFollowClicked: (UserData) -> Unit, onCloseClicked: () -> Unit) {
        avatar.setImageURI(user.avatarUrl)
        nameAndAge.text = Formatter.profileTitle(user.name, user.age)
        // Calling bind again replaces both click handlers, so only the latest user and callbacks
        // respond.
        followBtn.setOnClickListenerWithLock { onFollowClicked.invoke(user) }
        closeBtn.setOnClickListenerWithLock { onCloseClicked.invoke() }
    }

}
