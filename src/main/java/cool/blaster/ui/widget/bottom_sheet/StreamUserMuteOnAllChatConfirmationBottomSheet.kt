/*
 * Builds a confirmation bottom sheet from a two-button layout. Confirm closes the sheet and then
 * runs onConfirm. Cancel only closes it. checkHardwareAcceleration is called both at construction
 * and again in onCreate.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock

class StreamUserMuteOnAllChatConfirmationBottomSheet(
    context: Context,
    onConfirm: () -> Unit,
) : BottomSheetDialog(context, R.style.BottomSheet) {

    init {
        checkHardwareAcceleration(this)
        val view = context.inflate(R.layout.dialog_stream_user_mute_on_all_chat_comfirmation)
        // The sheet is dismissed before the callback runs, so a callback that opens another dialog
        // does not stack it under this one.
        view.findViewById<AppCompatButton>(R.id.confirmBtn).setOnClickListenerWithLock {
            dismiss()
            onConfirm()
        }
        view.findViewById<AppCompatButton>(R.id.cancelBtn).setOnClickListenerWithLock {
            dismiss()
        }
        setContentView(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }
}
