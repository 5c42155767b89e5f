/*
 * Downloads cards, saves them to the gallery and hands cards, bitmaps or links to other apps
 * through Android share intents. downloadCard runs download, gallery registration and then either
 * a UI-thread share or a toast on one background thread. share and shareBitmap build either a
 * stories intent with an explicit read grant or a plain ACTION_SEND pinned to the chosen package.
 * If that fails they retry once, and on the retry the placeholder entries are no longer pinned. On
 * first access, init fills apps from the fixed shareApps table by installed package, then appends
 * the "other" entry.
 */
package cool.blaster.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import cool.blaster.api.API
import cool.blaster.api.data.CardData
import cool.blaster.util.activity
import cool.blaster.util.isAppInstalled
import cool.blaster.util.postUI
import cool.blaster.util.sendThrowable
import cool.blaster.util.toast
import cool.camera.Blaster
import java.io.File
import java.util.concurrent.Executors

object ShareController {

    const val INSTAGRAM_STORIES = "com.instagram.android.stories"

    /**
     * One worker thread, so downloadCard jobs run strictly one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Placeholder package names matched by isNotApp; init never checks them with isAppInstalled.
     */
    private const val OTHER = "other"
    private const val LINK = "link"

    val apps = ArrayList<AppData>()

    fun downloadCard(context: Context, card: CardData, app: AppData? = null) {
        activity(context)?.showSplash(true)
        // The splash is always hidden; on success, only after the share or toast step has been queued.
        executor.submit {
            try {
            val isVideo = card.isVideo()
            // The file path and the MIME type passed to share below both follow isVideo, so a
            // video card is saved and shared as mp4.
            val f = if (isVideo) Blaster.generateVideoPath() else Blaster.generateImagePath()
            API.download(card.mainUri.toString(), f)
            // Runs before any share step; if toGallery throws (its FileProvider lookup is outside
            // its own try blocks), control jumps to the catch and nothing is shared or toasted.
            toGallery(f, isVideo)
            if (app != null) {
                postUI {
                    share(context, f, app, if (isVideo) "video/mp4" else "image/jpg")
                }
            } else {
                toast(R.string.toast_saved_object)
            }
            } catch (ex: Throwable) {
                // Any download, gallery or scheduling failure is reported here instead of reaching
                // the executor.
                sendThrowable(ex)
            } finally {
            postUI {
                activity(context)?.hideSplash(true)
            }
            }
        }
    }

    fun shareBitmap(context: Context, bitmap: Bitmap, app: AppData, contentType: String = "image/jpeg", anyApp: Boolean = false, retried: Boolean = false) {
        try {
            // The bitmap is first stored through MediaStore so a content URI can be handed to the
            // receiving app.
            val path = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "Stream results", null)
            val uri = Uri.parse(path)
            if (app.isInstagramStories()) {
                val intent = Intent("com.instagram.share.ADD_TO_STORY")
                intent.type = contentType
                // Assigning flags replaces all earlier flags, so it must come before addFlags or
                // NEW_TASK would be lost.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setDataAndType(uri, contentType)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.putExtra("content_url", "https://share-site.example")
                // This intent is addressed by action, not by package, so the read grant is given
                // to the target package explicitly.
                Application.context!!.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity(context)?.startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_SEND)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.putExtra(Intent.EXTRA_TEXT, "share-site.example")
                // Example: for the "other" entry on the first call, anyApp is false, so the
                // package is pinned to "other"; no app matches, startActivity throws, and the
                // retry with anyApp true leaves the intent open to any handler.
                if (!(anyApp && app.isNotApp())) intent.setPackage(app.packageName)
                intent.type = contentType
                activity(context)?.startActivity(intent)
            }
        } catch (ex: Throwable) {
            // Retries only once; the retried flag stops the recursion, and the second failure is
            // swallowed.
            if (!retried) shareBitmap(context, bitmap, app, contentType, true, retried = true) else Unit
        }
    }

    private fun share(context: Context, file: File, data: AppData, contentType: String, anyApp: Boolean = false, retried: Boolean = false) {
        try {
            // getUriForFile resolves the file through the provider registered under this authority
            // and throws if the file is outside its configured paths.
            val uri = FileProvider.getUriForFile(Application.context!!, "cool.blaster.provider", file)
            if (data.isInstagramStories()) {
                val intent = Intent("com.instagram.share.ADD_TO_STORY")
                intent.type = contentType
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setDataAndType(uri, contentType)
                intent.putExtra("content_url", "https://share-site.example")
                Application.context!!.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity(context)?.startActivity(intent)
            } else {
                val intent = Intent(Intent.ACTION_SEND)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.putExtra(Intent.EXTRA_TEXT, "share-site.example")
                if (!(anyApp && data.isNotApp())) intent.setPackage(data.packageName)
                intent.type = contentType
                activity(context)?.startActivity(intent)
            }
        } catch (ex: Throwable) {
            // Same single retry as in shareBitmap, with anyApp set so placeholder entries stop
            // being pinned.
            if (!retried) share(context, file, data, contentType, true, retried = true) else Unit
        }
    }

    fun shareStream(context: Context, link: String) {
        openStreamShareIntent(context, link)
    }

    fun openStreamShareIntent(context: Context, link: String) {
        try {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            sendIntent.putExtra(Intent.EXTRA_TEXT, link)
            // The chooser lets the user pick any text handler; failures while starting it are
            // ignored.
            val chooser = Intent.createChooser(sendIntent, null)
            activity(context)?.startActivity(chooser)
        } catch (ex: Throwable) {
        }
    }

    fun toGallery(file: File, video: Boolean) {
        // Not wrapped in try, so a URI failure reaches the caller.
        val uri = FileProvider.getUriForFile(Application.context!!, "cool.blaster.provider", file)
        try {
            // Each notification has its own try block, so one failing step does not skip the later
            // ones.
            Application.context!!.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE").apply { data = uri })
        } catch (ex: Throwable) {
            sendThrowable(ex)
        }
        try {
            if (video) {
                Application.context!!.sendBroadcast(Intent("android.hardware.action.NEW_VIDEO", uri))
            } else {
                Application.context!!.sendBroadcast(Intent("android.hardware.action.NEW_PICTURE", uri))
            }
        } catch (ex: Throwable) {
            sendThrowable(ex)
        }
        try {
            // The scan completion callback is ignored.
            MediaScannerConnection.scanFile(Application.context!!, arrayOf(file.absolutePath), arrayOf(MediaController.getMimeType(uri))) { path, uri -> }
        } catch (ex: Throwable) {
            sendThrowable(ex)
        }
    }

    data class AppData(val packageName: String, val titleRes: Int, val iconRes: Int) {

        /**
         * Three package names are treated as one client family, so init lists at most one of them.
         */
        fun isTelegram(): Boolean = packageName == "org.telegram.messenger" || packageName == "org.thunderdog.challegram" || packageName == "org.telegram.plus"

        fun isInstagramStories(): Boolean = packageName == INSTAGRAM_STORIES

        fun isNotApp(): Boolean = packageName == OTHER || packageName == LINK
    }

    private val shareApps = arrayOf(
            AppData("com.whatsapp", R.string.share_whatsapp, R.drawable.ic_actions_share_whatsapp),
            AppData("com.vkontakte.android", R.string.share_vk, R.drawable.ic_actions_share_vk),
            AppData("com.instagram.android", R.string.share_ig, R.drawable.ic_actions_share_instagram),
            AppData(INSTAGRAM_STORIES, R.string.share_ig, R.drawable.ic_actions_share_instagram_stories),
            AppData("org.telegram.messenger", R.string.share_tg, R.drawable.ic_actions_share_telegram),
            AppData("com.twitter.android", R.string.share_twi, R.drawable.ic_actions_share_twitter),
            AppData("com.facebook.katana", R.string.share_fb, R.drawable.ic_actions_share_facebook),
            AppData("com.facebook.orca", R.string.share_messenger, R.drawable.ic_actions_share_messenger),
            AppData("com.viber.voip", R.string.share_viber, R.drawable.ic_actions_share_viber),
            AppData(OTHER, R.string.share_other, R.drawable.ic_actions_share_other)
    )

    /**
     * Runs after apps and shareApps are assigned, because object initializers run in declaration
     * order; moving this block above them would touch unset fields.
     */
    init {
        // Lists installed apps: a single Telegram client, stories only with Instagram, "other" last
        var addedTelegram = false
        var addedInstagramStories = false
        for (app in shareApps) {
            // Example: with "com.instagram.android" installed, addedInstagramStories is set before
            // the stories entry is checked, so that entry takes the second branch once its own
            // package is installed.
            if (!app.isNotApp() && isAppInstalled(app.packageName)) {
                if (app.packageName == "com.instagram.android") {
                    addedInstagramStories = true
                }
                // The first installed Telegram entry is added and sets the flag; later Telegram
                // entries fall through every branch and are dropped.
                if (app.isTelegram() && !addedTelegram) {
                    apps.add(app)
                    addedTelegram = true
                } else if (app.isInstagramStories() && addedInstagramStories) {
                    apps.add(app)
                } else if (!app.isTelegram()) {
                    apps.add(app)
                }
            } else if (app.isTelegram() && !addedTelegram) {
                // The table entry is not installed, so the other known client packages are tried
                // in order and the first one found is listed under its own package name.
                addedTelegram = addTelegramShareApp(app)
            }
        }
        // "other" is appended after the loop so it always ends the list.
        shareApps.find { it.packageName == OTHER }?.also { apps.add(it) }
    }

    /**
     * Returns true once a copy is added, because ArrayList.add always returns true; returns false
     * when none of the three packages is installed.
     */
    private fun addTelegramShareApp(app: AppData): Boolean = if (isAppInstalled("org.telegram.messenger")) {
        apps.add(app.copy(packageName = "org.telegram.messenger"))
    } else if (isAppInstalled("org.thunderdog.challegram")) {
        apps.add(app.copy(packageName = "org.thunderdog.challegram"))
    } else if (isAppInstalled("org.telegram.plus")) {
        apps.add(app.copy(packageName = "org.telegram.plus"))
    } else false

}
