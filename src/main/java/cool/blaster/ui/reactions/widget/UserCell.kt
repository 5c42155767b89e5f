/*
 * Draws one reacting user as a rounded card whose height follows its width. The card shows a
 * full-size image, or a text placeholder when there is no preview. A bottom gradient sits behind
 * the name and a reaction-count line, and a follow button sits at the bottom end. All children are
 * built once in init. bind fills them from a UserData and remembers that user, so deferred work
 * can tell whether the cell was rebound in the meantime.
 */
package cool.blaster.ui.reactions.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.ui.followers.FollowBtn
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.radius
import cool.blaster.util.runOnDraw
import cool.blaster.util.setShadow

class UserCell @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attributeSet, defStyleAttr) {

    private val imageView = SimpleDraweeView(context)
    private val textPlaceholder = TextView(context).apply {
        gravity = Gravity.CENTER
        setText(R.string.profile_empty_short)
        setTextColor(getColor(R.color.black50))
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
        textSize = 16f
    }
    private val bottomGradient = View(context).apply {
        setBackgroundResource(R.drawable.black_gradient)
        setPadding(dp(16), dp(16), dp(15), dp(15))
    }
    private val nameView = TextView(context).apply {
        textSize = 20f
        setShadow(1f, 0f, dpF(1f), cool.blaster.util.getColor(R.color.black30))
        setSingleLine()
        maxLines = 1
        setLines(1)
        ellipsize = TextUtils.TruncateAt.END
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        setTextColor(getColor(R.color.white))
    }
    private val reactionTitleView = TextView(context).apply {
        textSize = 14f
        if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        setSingleLine()
        maxLines = 1
        setLines(1)
        ellipsize = TextUtils.TruncateAt.END
        setShadow(1f, 0f, dpF(1f), cool.blaster.util.getColor(R.color.black30))
        setTextColor(getColor(R.color.white))
    }
    private val followBtn = FollowBtn(context)
    /**
     * Holds the last bound user. The deferred name-skeleton step compares against it and skips its
     * work if the cell was rebound before drawing.
     */
    private var boundUser: UserData? = null

    init {
        radius(dpF(8f))
        setBackgroundColor(Color.parseColor("#dadfe5"))
        // Children draw in the order they are added, so the gradient, texts and button all draw
        // above the image and placeholder.
        addView(textPlaceholder, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(imageView, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(bottomGradient, LayoutParams(
            LayoutParams.MATCH_PARENT,
            dp(80),
            Gravity.BOTTOM
        ))
        // The name sits 30dp above the bottom, leaving the lowest slot for the reaction line at
        // 15dp. Both texts use the same 16dp and 52dp side insets.
        addView(nameView, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
            dp(16),
            0,
            dp(52),
            dp(30)
        ))
        addView(reactionTitleView, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
            dp(16),
            0,
            dp(52),
            dp(15)
        ))
        addView(followBtn, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.BOTTOM,
            0,
            dp(10),
            dp(10)
        ))
    }

    fun bind(user: UserData) {
        boundUser = user
        // The placeholder and failure images use the first card's placeholderColor. With null or
        // empty cards, they keep whatever an earlier bind set.
        user.cards?.let {
            if (it.isNotEmpty()) {
                imageView.hierarchy.setPlaceholderImage(ColorDrawable(it[0].placeholderColor))
                imageView.hierarchy.setFailureImage(ColorDrawable(it[0].placeholderColor))
            }
        }
        user.preview.let {
            // A null or blank preview hides the image and shows the text placeholder instead.
            if (it.isNullOrBlank()) {
                imageView.visibility = View.GONE
                textPlaceholder.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.VISIBLE
                imageView.setWebpAnimation(user.preview, user.preview)
                textPlaceholder.visibility = View.GONE
            }
        }
        user.name.let {
            // When a name is present, the view gets normal text layout back, undoing any skeleton
            // bar that an earlier bind applied.
            if (!it.isNullOrEmpty()) {
                nameView.text = user.getFullNameFormated()
                nameView.setBackgroundResource(0)
                (nameView.layoutParams as LayoutParams).apply {
                    width = LayoutParams.MATCH_PARENT
                    height = LayoutParams.WRAP_CONTENT
                    bottomMargin = dp(30)
                }
            } else runOnDraw {
                if (boundUser !== user) return@runOnDraw
                nameView.text = null
                nameView.setBackgroundResource(R.drawable.white50_round_bg)
                (nameView.layoutParams as LayoutParams).apply {
                    width = dp(100)
                    height = dp(11)
                    bottomMargin = dp(40)
                }
            }
        }
        // The quantity is the emotions count. isMale picks the male or the female plural resource.
        reactionTitleView.text = resources.getQuantityString(
            if (user.isMale()) R.plurals.profile_reaction_male_plurals
            else R.plurals.profile_reaction_female_plurals,
            user.emotions!!.count
        )
    }

    // Height is derived from the width at a fixed aspect ratio.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((width * 1.5384616f).toInt(), MeasureSpec.EXACTLY),
        )
    }
}
