/*
 * Builds a profile intent aimed at the Instagram app's package and, when no activity takes it,
 * opens the same profile as a plain web link. Both intents carry NEW_TASK so that startActivity
 * works even when the context is not an activity.
 */
package cool.blaster.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens screens of other apps, falling back to the browser when the app is not installed.
 */
class ThirdPartyIntentHelper(private val context: Context) {

    fun openInstagramProfile(nickname: String) {
        val uri = Uri.parse("https://instagram.com/_u/$nickname")
        val appIntent = Intent(Intent.ACTION_VIEW, uri)
            .setPackage("com.instagram.android")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(appIntent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/$nickname"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
