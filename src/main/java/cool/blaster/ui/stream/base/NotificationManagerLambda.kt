/*
 * Supplies the InAppNotificationManager object as a no-argument function, each call returning that
 * same instance.
 */
package cool.blaster.ui.stream.base

import cool.blaster.app.InAppNotificationManager
import kotlin.jvm.internal.Lambda

object NotificationManagerLambda : Lambda<InAppNotificationManager>(0), Function0<InAppNotificationManager> {

    override fun invoke() = InAppNotificationManager
}
