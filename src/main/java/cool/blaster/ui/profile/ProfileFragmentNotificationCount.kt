/*
 * Exposes NotificationView's count as a property reference for reading and writing.
 */
package cool.blaster.ui.profile

import cool.blaster.ui.notification.NotificationView
import kotlin.reflect.KMutableProperty0

public fun profileFragmentNotificationCount(view: NotificationView): KMutableProperty0<Int> =
    view::count
