/*
 * Asks whether to kick a stream user and reports the choice through the callback passed to show.
 * Init sets up the layout and the cancel button. The continue button gets its action only in
 * show(onKickClicked), so a plain show() leaves it unwired.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import cool.blaster.R
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock

class KickStreamUserBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {
    init {
        checkHardwareAcceleration(this)
        val root = context.inflate(R.layout.dialog_kick_stream_user)
        root.findViewById<AppCompatButton>(cool.blaster.app.R.id.cancelButton).setOnClickListenerWithLock {
            dismiss()
        }
        setContentView(root)
    }

    fun show(onKickClicked: (everywhere: Boolean) -> Unit) {
        // Each call replaces the listener, so the latest callback wins. If the button is not
        // found, nothing is wired.
        delegate.findViewById<View?>(R.id.continueButton)?.setOnClickListenerWithLock {
            // A missing switch counts as unchecked.
            val everywhere = delegate.findViewById<SwitchMaterial?>(R.id.everywhereSwitcher)?.isChecked ?: false
            onKickClicked(everywhere)
            dismiss()
        }
        super.show()
    }
}
