/*
 * Builds a bottom-sheet confirmation dialog with an optional icon, title and description above a
 * red action button and a blue dismiss button. The property initializers each add their view to
 * the vertical content column as they run, so declaration order sets the top-to-bottom order. The
 * init block then adds the button area and installs the column as the sheet's content. A red tap
 * is forwarded to the listener as index 0. showLoading and hideLoading fade a spinner over the red
 * button in and out and toggle whether the red button can be tapped.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.ui.widget.BottomSheetBgDrawable
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.IconView
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.setOnClickListenerWithLock
import cool.camera.Blaster

/**
 * When onClickListener is null, red button taps do nothing; blue button taps still dismiss.
 */
class AcceptDialog(context: Context, private val onClickListener: OnItemClickListener? = null) :
        BottomSheetDialog(context, R.style.BottomSheet) {

    /**
     * The single column that every other view ends up in; the icon, title and description join it
     * before the init block appends the buttons.
     */
    private val content = LinearLayout(context).apply {
        vertical()
        background = BottomSheetBgDrawable(true)
        setPadding(dp(20), dp(32), dp(20), dp(16))
    }

    /**
     * Stays GONE, taking no space, until setIcon is called.
     */
    private val iconView = IconView(context).also { iconView ->
        content.addView(iconView, LinearLayout.LayoutParams(content.dp(30), content.dp(30), Gravity.CENTER))
        iconView.visibility = View.GONE
    }

    /**
     * The 13dp top margin separates it from the icon; the font lookup is skipped in the layout
     * editor preview.
     */
    private val titleView = TextView(context).also { titleView ->
        content.addView(titleView, LinearLayout.LayoutParams(-1, -2, 0, content.dp(13), 0, 0))
        titleView.gravity = Gravity.CENTER
        titleView.textSize = 19f
        titleView.setTextColor(titleView.getColor(R.color.title))
        if (!titleView.isInEditMode) {
            titleView.typeface = ResourcesCompat.getFont(titleView.context, R.font.google_sans_medium)
        }
        titleView.visibility = View.GONE
    }

    private val descView = TextView(context).also { descView ->
        content.addView(descView, LinearLayout.LayoutParams(-1, -2, 0, content.dp(9), 0, 0))
        descView.gravity = Gravity.CENTER
        descView.textSize = 16f
        descView.setTextColor(descView.getColor(R.color.itemSubtitle))
        if (!descView.isInEditMode) {
            descView.typeface = ResourcesCompat.getFont(descView.context, R.font.roboto_regular)
        }
        descView.visibility = View.GONE
    }

    /**
     * Its only action is calling the listener with index 0 and this dialog; it stays visible from
     * creation, unlike the text views.
     */
    private val redButton = AppCompatButton(ContextThemeWrapper(Blaster.context, R.style.ColoredButton),
            null, R.style.ColoredButton).also { redButton ->
        redButton.textSize = 16f
        redButton.setTextColor(Color.WHITE)
        redButton.setBackgroundResource(R.drawable.ripple_red)
        redButton.setPadding(0, 0, 0, redButton.dp(1))
        redButton.setOnClickListenerWithLock {
            onClickListener?.onClick(0, this@AcceptDialog)
        }
    }

    /**
     * The z of 999 keeps the spinner drawn above the red button, which shares its FrameLayout; it
     * starts GONE and only showLoading reveals it.
     */
    private val progressBar = ProgressBar(
        ContextThemeWrapper(
            context,
            R.style.AppWhitePrimary
        )
    ).also { progressBar ->
        progressBar.z = 999f
        progressBar.visibility = View.GONE
    }

    private val blueButton = AppCompatButton(ContextThemeWrapper(Blaster.context, R.style.ColoredButton),
            null, R.style.ColoredButton).also { blueButton ->
        blueButton.textSize = 16f
        blueButton.setTextColor(blueButton.getColor(R.color.buttonText))
        blueButton.setBackgroundResource(R.drawable.ripple_blue)
        blueButton.setPadding(0, 0, 0, blueButton.dp(1))
        // Never reaches onClickListener; it only closes the dialog.
        blueButton.setOnClickListenerWithLock { dismiss() }
    }

    init {
        FrameLayout(context).also {
            // A 38dp row with a 19dp top margin: the red button fills it, and the 26dp spinner
            // sits vertically centered with a 12dp left margin.
            content.addView(it, LinearLayout.LayoutParams(-1, content.dp(38), 0, content.dp(19), 0, 0))
            it.addView(redButton)
            it.addView(progressBar, FrameLayout.LayoutParams(it.dp(26), it.dp(26), Gravity.CENTER_VERTICAL, it.dp(12), 0, 0, 0))
            val blueButtonParams = LinearLayout.LayoutParams(-1, content.dp(38), 0, content.dp(6), 0, 0)
            // The blue button goes straight into the column, 6dp below the red button's row.
            content.addView(blueButton, blueButtonParams)
        }

        // The 10dp side and bottom margins inset the sheet from the screen edges.
        setContentView(content, LinearLayout.LayoutParams(-1, -2, content.dp(10), 0, content.dp(10), content.dp(10)))
        // Let the content's own rounded background show instead of the sheet container's
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
    }

    /**
     * Each setter makes its view visible as it sets it, so parts the caller never sets stay
     * hidden.
     */
    fun setIcon(@DrawableRes icon: Int) {
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(icon)
    }

    fun setTitleRes(@StringRes res: Int) {
        titleView.visibility = View.VISIBLE
        titleView.setText(res)
    }

    fun setDescRes(@StringRes res: Int) {
        descView.visibility = View.VISIBLE
        descView.setText(res)
    }

    fun setRedRes(@StringRes res: Int) {
        redButton.visibility = View.VISIBLE
        redButton.setText(res)
    }

    fun setBlueRes(@StringRes res: Int) {
        blueButton.visibility = View.VISIBLE
        blueButton.setText(res)
    }

    /**
     * Read when hideLoading's fade-out ends, to tell whether showLoading was called again during
     * the fade.
     */
    private var loading = false

    /**
     * Fades in over 150ms only when the spinner isn't visible yet, so repeated calls don't restart
     * the fade; the red button stays disabled until hideLoading.
     */
    fun showLoading() {
        loading = true
        if (progressBar.visibility != View.VISIBLE) {
            progressBar.alpha = 0f
            progressBar.visibility = View.VISIBLE
            AnimationController.newInstance()
                .alpha(progressBar, 1f)
                .setDuration(150)
                .start()
        }

        redButton.isEnabled = false
    }

    /**
     * Re-enables the red button at once, even while the spinner is still fading out.
     */
    fun hideLoading() {
        loading = false
        // The spinner is set to GONE only after the 150 ms fade-out ends, unless loading restarted.
        if (progressBar.visibility == View.VISIBLE) {
            AnimationController.newInstance()
                .alpha(progressBar, 0f)
                .setDuration(150)
                .start {
                    // For example, if showLoading runs 50ms into the fade-out, it sees the spinner
                    // VISIBLE and skips its own fade, so this branch fades it back to full
                    // opacity.
                    if (loading) {
                        AnimationController.newInstance()
                            .alpha(progressBar, 1f)
                            .setDuration(150)
                            .start()
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
        }

        redButton.isEnabled = true
    }

    /**
     * Declared as a fun interface so callers can pass a lambda; index 0 is the red button.
     */
    fun interface OnItemClickListener {
        fun onClick(index: Int, dialog: AcceptDialog)
    }
}
