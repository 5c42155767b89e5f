/*
 * Builds a bottom sheet with two 52dp rows in a white, vertically padded column. Both rows dismiss
 * the sheet before acting. So the Instagram callback runs, or the chooser opens, with the sheet
 * already closed.
 */
package cool.blaster.ui.other.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.dp

/**
 * Sheet for sharing the app: Instagram stories runs [onInstagramStories], "other" opens the
 * system share sheet with the share text.
 */
class ShareDialog(
    context: Context,
    private val onInstagramStories: () -> Unit
) : BottomSheetDialog(context) {

    init {
        val content = LinearLayout(context).apply {
            vertical()
            setBackgroundColor(Color.WHITE)
            setPadding(0, dp(8), 0, dp(8))
        }
        content.addView(ActionView(context).apply {
            bind(context.getString(R.string.share_ig), R.drawable.ic_actions_share_instagram_stories)
            setOnClickListener {
                dismiss()
                onInstagramStories()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, content.dp(52)))
        content.addView(ActionView(context).apply {
            bind(context.getString(R.string.share_other), R.drawable.ic_actions_share_other)
            setOnClickListener {
                dismiss()
                // This is a plain-text send intent carrying only the share string. The chooser
                // gets no title because null is passed.
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.settings_share_text))
                // Android requires the new-task flag when startActivity is called from a
                // non-activity context.
                context.startActivity(
                    Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, content.dp(52)))
        // The content is set once during init, so the rows are fixed for the dialog's life.
        setContentView(content)
    }
}
