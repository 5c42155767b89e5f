/*
 * Shows a bottom sheet saying messaging is unavailable, with an avatar and a button that closes
 * it. Init finds the avatar view once, and show(photoUrl) fills it before the dialog appears.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.getColor
import cool.blaster.util.getDrawable
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.tint

class MessagingUnavailableBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {
    /**
     * Assigned in init, so it is set before show uses it.
     */
    val avatarDraweeView: SimpleDraweeView
    init {
        checkHardwareAcceleration(this)
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_message_unavailable, null, false)
        avatarDraweeView = root.findViewById(R.id.avatarDraweeView)
        root.findViewById<View>(R.id.ctaBtn).setOnClickListenerWithLock { dismiss() }
        setContentView(root)
    }

    fun show(photoUrl: String?) {
        // A null or empty URL falls back to the profile message icon tinted with colorPrimary. Any
        // other value is loaded as an image URI.
        if (photoUrl.isNullOrEmpty()) {
            avatarDraweeView.setImageDrawable(getDrawable(R.drawable.ic_profile_btn_msg).tint(getColor(R.color.colorPrimary)))
        } else {
            avatarDraweeView.setImageURI(photoUrl)
        }
        super.show()
    }
}
