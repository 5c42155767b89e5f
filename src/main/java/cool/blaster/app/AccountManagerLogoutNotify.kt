/*
 * When invoked, posts the logout notification through NotificationCenter's UI posting.
 */
package cool.blaster.app

object AccountManagerLogoutNotify {
    operator fun invoke() {
        NotificationCenter.postNotificationUI(NotificationCenter.logout)
    }
}
