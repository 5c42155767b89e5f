/*
 * Draws rounded text headers above notification rows, grouping the rows by how long ago each one
 * was created. newInstance maps a position to a creation time and then to a period label. It wraps
 * the decoration in a ConditionItemDecorator, so a header is drawn only where the condition holds.
 * One text drawable is reused for every position: each call sets its text first and only then
 * measures or returns it.
 */
package cool.blaster.ui.notification

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.osome.stickydecorator.ConditionItemDecorator
import com.osome.stickydecorator.SimpleTextDrawable
import com.osome.stickydecorator.VerticalDrawableSectionDecor
import cool.blaster.R
import cool.blaster.util.dp
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit

class NotificationPeriodItemDecoration private constructor(
    context: Context,
    private val getHeaderValue: (Int) -> String
) : VerticalDrawableSectionDecor() {
    /**
     * Shared by getDrawable and getSectionBounds. Its text must be set for a position before its
     * width is read.
     */
    private val section = buildTextDrawable(context)
    private val header = buildTextDrawable(context)

    private fun buildTextDrawable(context: Context): SimpleTextDrawable {
        val drawableBuilder = SimpleTextDrawable.Builder()
        drawableBuilder.setTypeface(ResourcesCompat.getFont(context, R.font.roboto_medium))
        drawableBuilder.setTextSizeDp(15)
        drawableBuilder.setTextColor(context.resources.getColor(R.color.itemTitle))
        drawableBuilder.setPaddingSymmetricDp(8, 4)
        drawableBuilder.setBackgroundCornerRadiusDp(14)
        drawableBuilder.setBackgroundColor(
            context.resources.getColor(R.color.white50)
        )
        drawableBuilder.setTextGravity(SimpleTextDrawable.SimpleGravity.CENTER)
        return drawableBuilder.build()
    }

    override fun getDrawable(position: Int, sectionBounds: Rect, child: View): Drawable {
        section.text = getHeaderValue(position)
        return section
    }

    override fun getSectionBounds(
        parent: RecyclerView,
        position: Int,
        viewBounds: Rect,
        decoratedBounds: Rect
    ): Rect {
        // The text is set before measuring because the width used below must come from this
        // position's label, not from one left over from another position.
        section.text = getHeaderValue(position)
        val newSectionBounds =
            super.getSectionBounds(parent, position, viewBounds, decoratedBounds)
        // The x value is half the text width plus dp(8). For example, with a 100-pixel text and
        // dp(8) equal to 16, x is 50 + 16 = 66. The top comes from the section bounds the base
        // class computed.
        section.setTopCenter(section.textWidth / 2f + dp(8), newSectionBounds.top)
        return section.bounds
    }

    /**
     * The header height and top margin are fixed and do not depend on position.
     */
    override fun getSectionHeight(position: Int): Int = dp(16)
    override fun getSectionMarginTop(): Int = dp(11)

    companion object {
        // Position 0 always gets a header, even when its label is empty. Later positions get one
        // only where the label differs from the previous one and is not empty. Each check
        // recomputes the labels, calling getCreateAtByPosition up to three times.
        fun newInstance(
            context: Context,
            getCreateAtByPosition: (Int) -> LocalDateTime?
        ): RecyclerView.ItemDecoration {
            // Period label for the item at the given position
            val getHeaderTextByPosition = { pos: Int ->
                getHeaderText(context, getCreateAtByPosition(pos))
            }
            // A header is drawn where the period label changes and is not empty
            val isItemHaveHeaderByPosition = { pos: Int ->
                if (pos == 0)
                    true
                else
                    getHeaderTextByPosition(pos - 1) != getHeaderTextByPosition(pos)
                            && getHeaderTextByPosition(pos).isNotEmpty()
            }

            val decoration = NotificationPeriodItemDecoration(context, getHeaderTextByPosition)

            return ConditionItemDecorator(
                ConditionItemDecorator.Condition { isItemHaveHeaderByPosition(it) },
                decoration
            )
        }

        internal fun getHeaderText(
            context: Context,
            time: LocalDateTime?
        ): String {
            // A missing creation time gives an empty label, which suppresses the header everywhere
            // except position 0.
            if (time == null) {
                return ""
            }
            val nowTime = LocalDateTime.now()
            // The checks run from narrowest to widest, so the first match wins. ChronoUnit.between
            // counts only whole units: a time 30 hours ago is 1 day and shows Yesterday, while one
            // 20 hours ago is 0 days and shows Today.
            val headerText: String = when {
                ChronoUnit.DAYS.between(time, nowTime) == 0L -> {
                    context.getString(R.string.notification_center_seporate_period_today_title)
                }
                ChronoUnit.DAYS.between(time, nowTime) == 1L -> {
                    context.getString(R.string.notification_center_seporate_period_yesterday_title)
                }
                // This is reached with two or more whole days. For example, 5 days ago is 0 whole
                // weeks and shows This week, while 8 days ago is 1 week and falls through to the
                // month test.
                ChronoUnit.WEEKS.between(time, nowTime) == 0L -> {
                    context.getString(R.string.notification_center_seporate_period_this_week_title)
                }
                // For example, 20 days ago is 0 whole months and shows This month, while 40 days
                // ago falls through to Earlier.
                ChronoUnit.MONTHS.between(time, nowTime) == 0L -> {
                    context.getString(R.string.notification_center_seporate_period_this_month_title)
                }
                else -> {
                    context.getString(R.string.notification_center_seporate_period_earlier_title)
                }
            }
            return headerText
        }
    }
}
