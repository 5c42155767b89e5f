/*
 * Binds a notification row's avatar and a single styled title for subclasses that supply two title
 * string resources. The title combines a format chosen by the user's gender, a tappable name and a
 * relative age. The click handlers set at construction read item when tapped, so they act on the
 * currently bound row.
 */
package cool.blaster.ui.notification.item

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.ui.widget.AvatarView
import cool.blaster.util.SpanFormatter
import cool.blaster.util.clickable
import cool.blaster.util.color
import cool.blaster.util.font
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.size
import cool.blaster.util.sp

import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit

import kotlin.math.max

abstract class BaseNotificationViewHolder<T : NotificationListItem>(
    itemView: View,
    private val onUserClicked: (UserData) -> Unit
) : BaseViewHolder<T>(itemView) {

    /**
     * Resolved during init, because the init block touches both views.
     */
    val avatarView: AvatarView by lazy { itemView.findViewById<AvatarView>(R.id.avatarView) }
    val titleText: TextView by lazy { itemView.findViewById<TextView>(R.id.titleText) }

    abstract val titleMaleFormatRes: Int
    abstract val titleFemaleFormatRes: Int

    init {
        // The item is read when the avatar is tapped, so reused holders report the latest bound
        // user.
        avatarView.setOnClickListenerWithLock { onUserClicked(item.user) }
        // Lets the clickable span inside the name receive taps.
        titleText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: T) {
        super.bind(item)
        avatarView.bind(item.user)
        val titleRaw = item.user.run {
            if (isMale()) {
                resources.getString(titleMaleFormatRes)
            } else {
                resources.getString(titleFemaleFormatRes)
            }
        }.font(ResourcesCompat.getFont(context, R.font.roboto_regular)!!)
            .color(resources.getColor(R.color.itemTitle))
        val nameRaw = item.user.name
            .font(ResourcesCompat.getFont(context, R.font.roboto_medium)!!)
            .color(resources.getColor(R.color.itemTitle))
            .clickable(false) { onUserClicked(item.user) }
        val now = LocalDateTime.now()
        // ChronoUnit.between counts whole units, truncating partial ones.
        val minutesPassed = ChronoUnit.MINUTES.between(item.createAt, now)
        val hoursPassed = ChronoUnit.HOURS.between(item.createAt, now)
        val daysPassed = ChronoUnit.DAYS.between(item.createAt, now)
        val weeksPassed = ChronoUnit.WEEKS.between(item.createAt, now)
        val monthsPassed = ChronoUnit.MONTHS.between(item.createAt, now)
        val yearsPassed = ChronoUnit.YEARS.between(item.createAt, now)
        // Picks the coarsest fitting unit. For example, 90 minutes gives 1 hour, 30 hours gives 1
        // day, and 10 days within the same month gives 1 week. Under one minute, the max still
        // shows 1.
        val timeRaw = when {
            hoursPassed == 0L -> context.getString(
                R.string.notification_center_passed_minutes_item_title_format,
                max(1L, minutesPassed)
            )
            hoursPassed < 24 -> context.getString(
                R.string.notification_center_passed_hours_item_title_format,
                hoursPassed
            )
            daysPassed < 7 -> context.getString(
                R.string.notification_center_passed_days_item_title_format,
                daysPassed
            )
            monthsPassed == 0L -> context.getString(
                R.string.notification_center_passed_weeks_item_title_format,
                max(1L, weeksPassed)
            )
            monthsPassed < 12 -> context.getString(
                R.string.notification_center_passed_months_item_title_format,
                monthsPassed
            )
            else -> context.getString(
                R.string.notification_center_passed_years_item_title_format,
                yearsPassed
            )
        }
            .size(sp(13))
            .color(resources.getColor(R.color.itemSubtitle))
        // The name and age spans fill the styled gendered format.
        titleText.text = SpanFormatter.format(titleRaw, nameRaw, timeRaw)
    }
}
