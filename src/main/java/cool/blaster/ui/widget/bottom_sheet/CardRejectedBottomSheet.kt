/*
 * Shows a bottom-sheet dialog explaining why a card was rejected, and it is built entirely in the
 * constructor: the constructor inflates the layout, picks the photo or video texts, wires two
 * buttons and only then calls setContentView. For video cards the numeric reasonId selects the
 * description, while photos always get the same photo text. The ideas button opens IdeasFragment
 * and the delete button sends a CardRemoveRequest, and each then closes the dialog.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.api.method.CardRemoveRequest
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.addFragment
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.gone
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.visible

class CardRejectedBottomSheet(
        context: Context,
        private val rejectedCard: CardData
) : BottomSheetDialog(context, R.style.BottomSheet) {

    init {
        checkHardwareAcceleration(this)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_card_rejected, null, false).apply {
            background = BoundsBottomSheetBgDrawable()
        }

        val thisTitle = dialogView.findViewById<TextView>(R.id.title)
        val thisReason = dialogView.findViewById<TextView>(R.id.reason)
        val whatCanUploadBtn = dialogView.findViewById<Button>(R.id.whatCanUploadBtn)
        val deleteCardBtn = dialogView.findViewById<Button>(R.id.deleteCardBtn)

        if (rejectedCard.isPhoto()) {
            thisTitle.setText(cool.blaster.R.string.rejected_title_photo)
            thisReason.setText(cool.blaster.R.string.rejected_desc_photo)
            deleteCardBtn.setText(R.string.rejected_btn_remove_photo)
        } else {
            thisTitle.setText(R.string.rejected_title_video)
            // Reason ids 1 to 7 have their own text, and any other value, including 0 or a
            // negative one, uses rejected_desc_0. Example: reasonId 9 shows rejected_desc_0 with
            // the ideas button visible.
            val reasonId = when (rejectedCard.reasonId) {
                1 -> R.string.rejected_desc_1
                2 -> R.string.rejected_desc_2
                3 -> R.string.rejected_desc_3
                4 -> R.string.rejected_desc_4
                5 -> R.string.rejected_desc_5
                6 -> R.string.rejected_desc_6
                7 -> R.string.rejected_desc_7
                else -> R.string.rejected_desc_0
            }
            thisReason.setText(reasonId)
            deleteCardBtn.setText(R.string.rejected_btn_remove_video)
        }

        // This check runs for photos as well, so a photo with reasonId 3 also loses the ideas
        // button.
        if (rejectedCard.reasonId == 3) {
            whatCanUploadBtn.gone()
        } else {
            whatCanUploadBtn.visible()
            whatCanUploadBtn.setText(R.string.rejected_btn_ideas)
            whatCanUploadBtn.setOnClickListenerWithLock {
                logEvent("ideas_open", "from", "hidden_video")
                addFragment(context, IdeasFragment.newInstance(false))
                dismiss()
            }
        }

        deleteCardBtn.setOnClickListenerWithLock {
            // The dialog closes as soon as the request call returns, without waiting on any result
            // here.
            CardRemoveRequest(rejectedCard).executeIgnore()
            dismiss()
        }

        setContentView(dialogView)
    }

    /**
     * checkHardwareAcceleration runs again once the dialog is created, on top of the call in the
     * constructor.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }

}
