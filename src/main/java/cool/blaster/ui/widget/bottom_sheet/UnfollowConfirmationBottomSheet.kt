/*
 * Builds a confirmation bottom sheet whose confirm action is supplied per call to show. The
 * constructor inflates the layout, keeps the avatar and unsubscribe views, and wires cancel to
 * dismiss. Each show call then sets the avatar and the unsubscribe handler before displaying the
 * sheet.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.View
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock

class UnfollowConfirmationBottomSheet(
    context: Context,
) : BottomSheetDialog(context) {

    /**
     * Its click handler is assigned in show rather than in init, because the action is supplied
     * per call.
     */
    private val unsubscribeButton: Button
    private val avatarDraweeView: SimpleDraweeView

    init {
        checkHardwareAcceleration(this)
        val view = View.inflate(context, R.layout.dialog_confirm_unsubscribe, null)
        avatarDraweeView = view.findViewById(R.id.avatarDraweeView)
        unsubscribeButton = view.findViewById(R.id.unsubscribeButton)
        val cancelButton: View = view.findViewById(R.id.cancelButton)
        cancelButton.setOnClickListenerWithLock {
            dismiss()
        }
        setContentView(view)
    }

    /**
     * A null or empty imageUrl hides the avatar instead of loading it. Calling show again replaces
     * the previous unfollowClicked handler on the same button, so only the latest callback runs.
     */
    fun show(imageUrl: String?, unfollowClicked: () -> Unit) {
        if (imageUrl.isNullOrEmpty()) {
            avatarDraweeView.visibility = View.GONE
        } else {
            avatarDraweeView.visibility = View.VISIBLE
            avatarDraweeView.setImageURI(imageUrl)
        }
        // Dismisses first, then invokes the callback, so the sheet is gone whatever the callback
        // does.
        unsubscribeButton.setOnClickListenerWithLock {
            dismiss()
            unfollowClicked.invoke()
        }
        super.show()
    }
}
