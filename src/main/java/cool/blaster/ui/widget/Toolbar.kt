/*
 * Builds an app bar in code rather than from XML: a navigation button, a title/subtitle area and
 * an options button, laid out in a row below the status bar. init creates the children, applies
 * the optional navigationIcon and title XML attributes, and starts in title-only mode.
 * showSubtitle and hideSubtitle switch between two layouts by rewriting the constraints of the
 * inner ConstraintLayout, which animates the change. onMeasure fixes the height to getHeightSize,
 * which already includes the status bar padding set in init.
 */
package cool.blaster.ui.widget

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView.ScaleType
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setPadding
import cool.blaster.util.statusBarHeight

@SuppressLint("PrivateResource")
class Toolbar @JvmOverloads constructor(context: Context,
                                        attrs: AttributeSet? = null,
                                        defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Fonts are skipped in the layout editor preview. The generated id lets the ConstraintSet
     * calls below address this view.
     */
    val titleView = TextView(context).apply {
        id = generateViewId()
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        setTextColor(ContextCompat.getColor(context, R.color.title))
        textSize = 19f
        setSingleLine()
        maxLines = 1
        setLines(1)
        ellipsize = TextUtils.TruncateAt.END
    }

    val subtitleView = TextView(context).apply {
        id = generateViewId()
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
        setTextColor(ContextCompat.getColor(context, R.color.itemSubtitle))
        textSize = 13f
        setSingleLine()
        maxLines = 1
        setLines(1)
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * The CHANGING transition animates size changes when hideSubtitle and showSubtitle swap the
     * constraints of its two children.
     */
    private val contentLayout = ConstraintLayout(context).apply {
        layoutTransition = LayoutTransition().apply { enableTransitionType(LayoutTransition.CHANGING) }
        setPadding(left = dp(16), right = dp(16))
        addView(titleView, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(subtitleView, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private val navigationIcon = ImageView(context)

    val optionsIcon = SimpleDraweeView(context)

    init {
        // The top padding equal to the status bar height keeps the buttons and text below it, and
        // onMeasure adds the same amount to the fixed height.
        setPadding(0, statusBarHeight, 0, 0)
        orientation = HORIZONTAL

        val statusbarImageId: Int?
        val title: String?
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, cool.blaster.app.R.styleable.Toolbar)
            // A missing icon attribute comes back as -1 and becomes null, so no image is set.
            statusbarImageId = ta.getResourceId(cool.blaster.app.R.styleable.Toolbar_navigationIcon, -1).takeIf { it != -1 }
            title = ta.getString(cool.blaster.app.R.styleable.Toolbar_title)
            ta.recycle()
        } else {
            statusbarImageId = null
            title = null
        }

        if (statusbarImageId != null) setNavigationIcon(statusbarImageId)
        if (title != null) setTitle(title)

        navigationIcon.setBackgroundResource(R.drawable.toolbar_btn_drawable)
        optionsIcon.setBackgroundResource(R.drawable.toolbar_btn_drawable)

        navigationIcon.scaleType = ScaleType.CENTER_INSIDE
        // By default a tap asks the hosting activity to go back, and does nothing if the context
        // has no activity. setNavigationClickListener replaces this handler.
        navigationIcon.setOnClickListener { context.activity()?.onBackPressed() }

        optionsIcon.setOnClickListener {  }

        // Both buttons are 48dp squares with 4dp outer margins, and the content between them gets
        // weight 1 to take the width left over.
        val size = dp(48)
        val sideMargin = dp(4)
        addView(navigationIcon, LayoutParams(size, size).apply {
            gravity = Gravity.CENTER
            leftMargin = sideMargin
        })

        addView(contentLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { weight = 1f })

        optionsIcon.scaleType = ScaleType.CENTER_INSIDE
        addView(optionsIcon, LayoutParams(size, size).apply {
            gravity = Gravity.CENTER
            rightMargin = sideMargin
        })

        // Starts in title-only mode, with the title vertically centered at 19sp.
        hideSubtitle()
    }

    /**
     * The alignment is applied on the next layout pass, not immediately. The listener removes
     * itself first, so each call takes effect once. LEFT or START give start-aligned, vertically
     * centered text; any other value, such as Gravity.END, centers both texts.
     */
    override fun setGravity(gravity: Int) {
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                if (gravity == Gravity.LEFT || gravity == Gravity.START) {
                    titleView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    subtitleView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                } else {
                    titleView.gravity = Gravity.CENTER
                    subtitleView.gravity = Gravity.CENTER
                }
            }
        })
    }

    fun setWhiteIconsBg() {
        navigationIcon.setBackgroundResource(R.drawable.toolbar_btn_white_drawable)
        optionsIcon.setBackgroundResource(R.drawable.toolbar_btn_white_drawable)
    }

    fun setNavigationIcon(@DrawableRes resId: Int) {
        navigationIcon.setImageResource(resId)
    }

    fun setNavigationIconTint(@ColorInt color: Int) {
        // MULTIPLY multiplies each color channel, so passing white leaves the icon unchanged.
        navigationIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    fun setNavigationClickListener(l: (View) -> Unit) {
        navigationIcon.setOnClickListenerWithLock(l)
    }

    /**
     * Unlike setOptionsClickListener, this attaches the listener directly rather than through
     * setOnClickListenerWithLock.
     */
    fun setOptionIcon(@DrawableRes iconRes: Int, onClickListener: OnClickListener) {
        optionsIcon.setImageResource(iconRes)
        optionsIcon.setOnClickListener(onClickListener)
    }

    fun setOptionsClickListener(l: (View) -> Unit) {
        optionsIcon.setOnClickListenerWithLock(l)
    }

    fun setTitle(@StringRes titleRes: Int) {
        titleView.setText(titleRes)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setTitleColorRes(@ColorRes colorRes: Int) {
        titleView.setTextColor(getColor(colorRes))
    }

    /**
     * Anchors the title to both parent edges to center it vertically, then hides the subtitle.
     * Cloning first keeps all other current constraints.
     */
    fun hideSubtitle() {
        titleView.textSize = 19f
        ConstraintSet().apply {
            clone(contentLayout)
            connect(titleView.id, TOP, PARENT_ID, TOP)
            connect(titleView.id, BOTTOM, PARENT_ID, BOTTOM)
            applyTo(contentLayout)
        }
        subtitleView.visibility = GONE
    }

    fun setTitleAlpha(newAlpha: Float) {
        // The value is clamped into 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        titleView.alpha = newAlpha.coerceAtLeast(0f).coerceAtMost(1f)
    }

    /**
     * Places title and subtitle in a packed vertical chain centered in the bar, and shrinks the
     * title to 16sp so both lines fit.
     */
    fun showSubtitle() {
        titleView.textSize = 16f
        ConstraintSet().apply {
            clone(contentLayout)
            createVerticalChain(PARENT_ID, TOP, PARENT_ID, BOTTOM,
                    intArrayOf(titleView.id, subtitleView.id), null, ConstraintSet.CHAIN_PACKED)
            applyTo(contentLayout)
        }
        subtitleView.visibility = VISIBLE
    }

    /**
     * Setting any subtitle also switches to two-line mode; call hideSubtitle to return to
     * title-only.
     */
    fun setSubtitle(@StringRes subtitleRes: Int) {
        subtitleView.setText(subtitleRes)
        showSubtitle()
    }

    fun setSubtitle(subtitle: CharSequence) {
        subtitleView.text = subtitle
        showSubtitle()
    }

    fun setSubtitleColorRes(@ColorRes colorRes: Int) {
        subtitleView.setTextColor(getColor(colorRes))
    }

    /**
     * Width is forced to the full size the parent offers and height to getHeightSize, whatever the
     * layout params request.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeightSize(), MeasureSpec.EXACTLY))
    }

    fun black() {
        setBackgroundColor(Color.BLACK)
    }

    /**
     * For example, at density 3, 56dp is 168px; adding a 72px status bar gives 240px.
     */
    fun getHeightSize() = dp(56) + statusBarHeight
}
