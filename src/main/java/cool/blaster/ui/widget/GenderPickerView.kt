/*
 * Shows an optional title above a row of two selectable cards, one per Gender, and reports taps
 * through two callbacks. The constructor reads the styled attributes into the outer fields and
 * then builds the title and the cards. The inner GenderCardView reads those fields, so they must
 * be set before any card is created. Selection lives only in each card's activated state, with the
 * card's Gender as its tag, and every tap, setter and query works on that state. In MODE_CHOOSE a
 * tap leaves exactly one card activated; in any other mode a tap toggles the tapped card.
 */
package cool.blaster.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.get
import cool.blaster.api.data.Gender
import cool.blaster.app.R
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.inflate

class GenderPickerView : LinearLayout {
    private val titleText: String
    private val genderSubtitleTextSize: Int
    private val genderMaleDrawable: Drawable
    private val genderMaleTitle: String
    private val genderFemaleDrawable: Drawable
    private val genderFemaleTitle: String
    private val genderPaddingTop: Int
    private val genderPaddingBottom: Int
    private val titleView: TextView
    private val cardsContainer: LinearLayout
    /**
     * Starts as MODE_CHOOSE. Any value other than MODE_CHOOSE, not only MODE_SELECT, makes taps
     * toggle cards.
     */
    var mode: Int

    /**
     * Called on each tap with the tapped card's gender and whether that card is activated
     * afterwards. In MODE_CHOOSE the flag is always true, even when the card was already
     * activated.
     */
    var onItemClicks: ((gender: Gender, isSelected: Boolean) -> Unit)? = null
    /**
     * Called after every tap with the full set of activated genders, for example {MALE, FEMALE}
     * after tapping the second card in toggle mode.
     */
    var onItemsSelectedChanges: ((genderList: Set<Gender>) -> Unit)? = null

    // Java-level names differ from the property setters so both forms can be used from Kotlin.
    @JvmName("putMode") fun setMode(value: Int) { mode = value }
    @JvmName("putOnItemClicks") fun setOnItemClicks(l: ((gender: Gender, isSelected: Boolean) -> Unit)?) { onItemClicks = l }
    @JvmName("putOnItemsSelectedChanges") fun setOnItemsSelectedChanges(l: ((genderList: Set<Gender>) -> Unit)?) { onItemsSelectedChanges = l }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // With no attributes the array is null, so every value below falls back to its default
        // through the elvis operator.
        val typedArray = if (attrs != null) context.obtainStyledAttributes(attrs, R.styleable.GenderPickerView) else null
        titleText = typedArray?.getString(R.styleable.GenderPickerView_gpvTitle) ?: ""
        val defaultTitleSize = resources.getDimensionPixelSize(cool.blaster.R.dimen.default_gender_title_text_size)
        genderSubtitleTextSize = typedArray?.getDimensionPixelSize(R.styleable.GenderPickerView_gpvSubtitleTextSize, defaultTitleSize) ?: defaultTitleSize
        genderMaleDrawable = resources.getDrawable(typedArray?.getResourceId(R.styleable.GenderPickerView_gpvMaleDrawable, cool.blaster.R.drawable.ic_gender_male)
                ?: cool.blaster.R.drawable.ic_gender_male, null)
        genderMaleTitle = typedArray?.getString(R.styleable.GenderPickerView_gpvMaleTitle)
                ?: resources.getString(cool.blaster.R.string.profile_edit_gender_male)
        genderFemaleDrawable = resources.getDrawable(typedArray?.getResourceId(R.styleable.GenderPickerView_gpvFemaleDrawable, cool.blaster.R.drawable.ic_gender_female)
                ?: cool.blaster.R.drawable.ic_gender_female, null)
        genderFemaleTitle = typedArray?.getString(R.styleable.GenderPickerView_gpvFemaleTitle)
                ?: resources.getString(cool.blaster.R.string.profile_edit_gender_female)
        genderPaddingTop = typedArray?.getDimensionPixelSize(R.styleable.GenderPickerView_gpvPaddingTop, dp(10)) ?: dp(10)
        genderPaddingBottom = typedArray?.getDimensionPixelSize(R.styleable.GenderPickerView_gpvPaddingBottom, dp(8)) ?: dp(8)
        // Recycled only after every attribute has been read, since the fields keep plain values
        // and not the array.
        typedArray?.recycle()

        mode = MODE_CHOOSE
        titleView = TextView(context).also {
            it.textSize = 25f
            it.setTextColor(it.getColor(cool.blaster.R.color.title))
            // Font loading is skipped when the view is drawn in the layout editor preview.
            if (!it.isInEditMode) {
                it.typeface = ResourcesCompat.getFont(it.context, cool.blaster.R.font.google_sans_medium)
            }
            it.gravity = Gravity.CENTER
            it.setLines(1)
            val p = dp(15)
            it.setPadding(p, p, p, p)
        }
        cardsContainer = LinearLayout(context).also {
            it.horizontal()
            it.setPadding(dp(8), 0, dp(8), 0)
        }
        vertical()
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title and the card row fill the
        // width and wrap their height.
        addView(titleView, -1, -2)
        addView(cardsContainer, -1, -2)
        // onViewClickListener is declared further down but is already set here, because Kotlin
        // runs property initializers before the body of a secondary constructor.
        GenderCardView(context, gender = Gender.MALE).also { card ->
            card.id = generateViewId()
            card.setOnClickListener(onViewClickListener)
            cardsContainer.addView(card)
        }
        GenderCardView(context, gender = Gender.FEMALE).also {
            it.id = generateViewId()
            it.setOnClickListener(onViewClickListener)
            cardsContainer.addView(it)
        }
        // Without gpvTitle the title is empty, so setTitle hides the title view.
        setTitle(titleText)
    }

    private val onViewClickListener = OnClickListener {
        // This listener is attached only to GenderCardView instances, so the cast holds.
        obtainClick(it as GenderCardView)
    }

    private fun obtainClick(view: GenderCardView) {
        if (mode == MODE_CHOOSE) {
            for (i in 0 until cardsContainer.childCount) {
                // Activates the card whose tag equals the tapped card's tag and deactivates every
                // other card, so at most one card stays selected.
                cardsContainer[i].isActivated = cardsContainer[i].tag == view.tag
            }
            (view.tag as? Gender)?.let { onItemClicks?.invoke(it, true) }
        } else {
            // Flips only the tapped card and leaves the other card as it was.
            view.isActivated = !view.isActivated
            (view.tag as? Gender)?.let { onItemClicks?.invoke(it, view.isActivated) }
        }
        // Built from every card's activated state rather than tracked separately, so it also
        // reflects earlier setGendersSelected and setCardState calls.
        onItemsSelectedChanges?.invoke(cardsContainer.children.filter { it.isActivated }.map { (it.tag as? Gender) }.filterNotNull().toSet())
    }


    /**
     * Linear scan of the cards by tag. Returns null for a Gender that has no card.
     */
    fun getCardByTag(gender: Gender): GenderCardView? {
        for (i in 0 until cardsContainer.childCount) {
            if (cardsContainer[i].tag == gender) return cardsContainer[i] as GenderCardView
        }
        return null
    }

    /**
     * Returns true as soon as one card is activated.
     */
    fun hasSelectedElements(): Boolean {
        for (i in 0 until cardsContainer.childCount) {
            if (cardsContainer[i].isActivated) return true
        }
        return false
    }

    /**
     * Returns true only when every card is activated.
     */
    fun isAllSelected(): Boolean {
        for (i in 0 until cardsContainer.childCount) {
            if (!cardsContainer[i].isActivated) return false
        }
        return true
    }

    fun setTitle(@StringRes resId: Int) {
        setTitle(getString(resId))
    }

    fun setTitle(title: CharSequence?) {
        // A null or empty title sets the view to GONE, so it takes no space in the layout.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        titleView.text = title
    }

    /**
     * Activates exactly the cards whose gender is in the set and deactivates the rest. Genders
     * without a card are skipped, and unlike a tap no callback is invoked.
     */
    fun setGendersSelected(gendersSelected: Set<Gender>) {
        for (g in Gender.values()) {
            getCardByTag(g)?.isActivated = g in gendersSelected
        }
    }

    fun setCardState(gender: Gender, isSelected: Boolean) {
        // Changes a single card's state without firing onItemClicks or onItemsSelectedChanges.
        getCardByTag(gender)?.isActivated = isSelected
    }

    /**
     * Inner, so that at construction it can read the outer view's subtitle size, titles, drawables
     * and paddings.
     */
    inner class GenderCardView @JvmOverloads constructor(
            context: Context,
            attrs: AttributeSet? = null, defStyleAttr: Int = 0,
            val gender: Gender
    ) : ConstraintLayout(context, attrs, defStyleAttr) {

        private val textColorActive: Int
        private val textColorDefault: Int
        private val animator: ValueAnimator

        init {
            // The tag is the Gender itself, and the outer class finds, compares and collects cards
            // by it.
            tag = gender
            inflate(cool.blaster.R.layout.layout_gender, true)
            findViewById<TextView>(R.id.genderTitle).setTextSize(TypedValue.COMPLEX_UNIT_PX, genderSubtitleTextSize.toFloat())
            when (gender) {
                Gender.MALE -> {
                    findViewById<TextView>(R.id.genderTitle).text = genderMaleTitle
                    findViewById<ImageView>(R.id.genderImage).setImageDrawable(genderMaleDrawable)
                }
                Gender.FEMALE -> {
                    findViewById<TextView>(R.id.genderTitle).text = genderFemaleTitle
                    findViewById<ImageView>(R.id.genderImage).setImageDrawable(genderFemaleDrawable)
                }
                else -> {
                }
            }
            textColorActive = getColor(cool.blaster.R.color.azure)
            textColorDefault = getColor(cool.blaster.R.color.title)

            // Created before the isActivated write at the end of init, because the setActivated
            // override uses it.
            animator = ValueAnimator.ofArgb(textColorDefault, textColorActive).also { v ->
                v.duration = 50L
                v.interpolator = AccelerateDecelerateInterpolator()
                v.addUpdateListener {
                    findViewById<TextView>(R.id.genderTitle)?.setTextColor(it.animatedValue as Int)
                }
            }
            layoutParams = LinearLayout.LayoutParams(-1, -2, 1f, dp(4), dp(4), dp(4), dp(4))
            setBackgroundResource(cool.blaster.R.drawable.bg_gender_card)
            // Keeps the existing horizontal padding and replaces the top and bottom padding with
            // the attribute values.
            setPadding(paddingLeft, genderPaddingTop, paddingRight, genderPaddingBottom)
            elevation = dpF(2)
            if (isInEditMode) {
                isActivated = gender == Gender.MALE
            }
        }

        // Animates the title color between the default and the active color
        override fun setActivated(activated: Boolean) {
            // A call with the current state returns early, so the animation is not restarted.
            if (isActivated == activated) return
            super.setActivated(activated)
            if (activated) {
                // Cancel first so a running animation does not overlap the new one. reverse plays
                // from the active color back to the default color over the same 50 ms.
                animator.cancel()
                animator.start()
            } else {
                animator.cancel()
                animator.reverse()
            }
        }

    }

    companion object {
        /**
         * Only MODE_CHOOSE is compared in this class, so MODE_SELECT acts like any other
         * non-choose value.
         */
        const val MODE_SELECT = 1
        const val MODE_CHOOSE = 2
    }
}
