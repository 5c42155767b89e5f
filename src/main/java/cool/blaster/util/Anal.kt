/*
 * Holds the analytics event and parameter names and reports the device advertising id together
 * with the AppsFlyer UID. While the user is authorized, each auth change calls updateAdsId. It
 * fetches the advertising id on a background thread, stores it under adsCacheKey and calls send.
 * send posts the AppsFlyer UID and that stored value in a UserAnalytic request. The stored
 * preference links these two methods, so send reports whatever updateAdsId last wrote. The object
 * also exposes a Facebook event logger and builds parameter maps for FFMPEG results.
 */
package cool.blaster.util

import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import cool.blaster.api.method.UserAnalytic
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.ui.feed.FeedManager
import cool.camera.Blaster
import cool.video.VideoInfo

import kotlin.math.abs

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

object Anal {

    const val ADD_CARD = "add_card"
    const val IS_FOLLOW_3_SENT = "follow_3_sent"

    const val OK = "ok"
    const val PROFILE = "profile"

    const val LAUNCH = "launch"

    const val VK = "vk"
    const val FACEBOOK = "facebook"
    const val PUSH = "push"
    const val BASIC = "basic"
    const val HIDDEN_VIDEO = "hidden_video"
    const val CHAT_BLOCKED_APPEARED = "chat_blocked_appeared"

    const val TAB_SWITCH = "tab_switch"
    const val CAMERA_TAB_SWITCH = "camera_tab_switch"

    const val CAMERA_INTERVIEW_START = "interview_start"
    const val CAMERA_INTERVIEW_QUESTION = "interview_question"
    const val FEED_LOCKED_APPEARED = "feed_locked_appeared"
    const val FEED_LOCKED = "feed_locked"
    const val UPLOAD_PHOTO_SUCCESS = "upload_photo_success"
    const val UPLOAD_PHOTO_RETRY = "upload_photo_retry"
    const val UPLOAD_PHOTO_CONTINUE = "upload_photo_continue"
    const val UPLOAD_PHOTO_ERROR = "upload_photo_error"
    const val UPLOAD_VIDEO_SUCCESS = "upload_video_success"
    const val UPLOAD_VIDEO_RETRY = "upload_video_retry"
    const val UPLOAD_VIDEO_CONTINUE = "upload_video_continue"
    const val UPLOAD_VIDEO_CONTINUE_OK = "upload_video_continue_ok"
    const val UPLOAD_VIDEO_ERROR = "upload_video_error"
    const val CAMERA_TAKE_PHOTO = "camera_take_photo"
    const val FEED_MATCH_MESSAGE = "feed_match_message"
    const val FEED_MATCH_MESSAGE_SEND = "feed_match_message_send"
    const val FEED_MATCH = "feed_match"
    const val FEED_MATCH_CLOSE = "feed_match_close"

    const val FFMPEG_MUSIC = "ffmpeg_music"
    const val FFMPEG_SLIDESHOW = "ffmpeg_slideshow"
    const val FFMPEG_STICKERS = "ffmpeg_stickers"

    const val FFMPEG_SUCCESSFUL = "ffmpeg_successful"
    const val VIDEO_DURATION = "video_duration"
    const val VIDEO_WIDTH = "video_width"
    const val VIDEO_HEIGHT = "video_height"
    const val VIDEO_SIZE = "video_size"
    const val DURATION_PROCESS = "duration_process"
    const val SENT_MESSAGES_COUNT = "sent_messages_count"
    const val PROFILE_EDIT = "profile_edit"
    const val FIELD = "field"
    const val NAME = "name"
    const val ACCESS_GALLERY = "access_gallery"
    const val GALLERY_OPEN = "gallery_open"
    const val PHOTO = "photo"
    const val VIDEO = "video"
    const val HIDDEN = "hidden"
    const val PHONE = "phone"
    const val EMPTY_PROFILE = "empty_profile"
    const val BIRTHDATE = "birthdate"
    const val GENDER = "gender"
    const val FROM = "from"
    const val TO = "to"
    const val DIFFERENCE_PLUS = "difference_plus"
    const val DIFFERENCE_MINUS = "difference_minus"
    const val FEED = "feed"
    const val FEED_HIDE = "feed_hide"
    const val CHAT = "chat"
    const val CAMERA = "camera"
    const val GALLERY = "gallery"
    const val INTERVIEW = "interview"
    const val CAMERA_RECORD = "camera_record"
    const val MULTI = "multi"
    const val IDEAS_TIPS = "ideas_tips"
    const val IDEAS_LIST = "ideas_list"
    const val IDEAS_CARD = "ideas_card"
    const val IDEAS_OPEN = "ideas_open"
    const val IDEAS_CARD_OPEN = "ideas_card_open"
    const val CAMERA_MERGE_TAP = "camera_merge_tap"
    const val CAMERA_BUTTON = "camera_button"
    const val CAMERA_MERGE_SUCCESS = "camera_merge_success"
    const val CAMERA_RECORD_OK = "camera_record_ok"
    const val CAMERA_RECORD_ERROR = "camera_record_error"
    const val EDITED = "edited"
    const val TRANSCODER_SUCCESSFUL = "transcoder_successful"
    const val TRANSCODER_RESIZE = "transcoder_resize"
    const val ERROR = "error"
    const val UNSUCCESFUL = "unsuccesful"
    const val PHOTO_REMOVE = "photo_remove"
    const val VIDEO_REMOVE = "video_remove"
    const val HOLD = "hold"
    const val TAP = "tap"
    const val SIZE = "size"
    const val DURATION = "duration"
    const val METHOD = "method"
    const val TYPE = "type"
    const val STATUS = "status"
    const val ID = "id"
    const val BLOCKED_CHAT = "blocked_chat"
    const val SLIDESHOW_ID = "slideshow_id"
    const val SLIDESHOW_IMAGE_COUNT = "image_count"
    const val CAMERA_MERGE_ERROR = "camera_merge_error"

    const val FEED_END_APPEARED = "feed_end_appeared"
    const val FEED_NO_CONNECTION = "feed_no_connection"

    const val FEED_EMOTION = "feed_emotion"

    const val TUTORIAL_COMPLETION_EMOTION = "tutorial_completion_emotion"
    const val TUTORIAL_COMPLETION_DISLIKE = "tutorial_completion_dislike"

    const val ACCESS_CAMERA = "access_camera"

    const val SEARCH_CHANGE_AGE = "search_change_age"

    const val SIGN_IN_TAP = "sign_in_tap"
    const val SIGN_IN_CONFIRM_TAP = "sign_in_confirm_tap"
    const val SIGN_IN_CONFIRM_FIELD_TAP = "sign_in_confirm_field_tap"
    const val SIGN_IN_CONFIRM_SUCCESS = "sign_in_confirm_success"

    const val ACCESS_LOCATION = "access_location"
    const val ACCESS_MIC = "access_mic"

    /**
     * Preference key for the last advertising id written by flush, or "-" after a failed lookup.
     */
    private const val adsCacheKey = "advertising_id_v2"

    /**
     * Created once from the application context when the object is first used.
     */
    private val fbLogger = AppEventsLogger.newLogger(Application.context)

    /**
     * Runs when the object is first accessed, in a GlobalScope coroutine that is never cancelled.
     */
    init {

        GlobalScope.launch {

            AccountManager.authChanges().collect {

                updateAdsId()

            }

            FeedManager.ageRangeFilterChanges().collect {

                // Logs how far the user's age is from each end of the chosen range. For example,
                // age 25 with range 18..30 gives difference_minus 7 and difference_plus 5.
                logEvent(SEARCH_CHANGE_AGE, mapOf(
                    DIFFERENCE_MINUS to abs(AccountManager.user.age - it.first),
                    DIFFERENCE_PLUS to abs(AccountManager.user.age - it.last)
                ))

            }

        }

    }

    fun getFbLogger() = fbLogger

    /**
     * Does nothing while the user is unauthorized. The UID becomes an empty string when AppsFlyer
     * returns null, and the request result is ignored.
     */
    fun send() {

        if (!AccountManager.isAuthorized()) return

        UserAnalytic(UserAnalytic.Body("appsflyer",
            UserAnalytic.Data(
                AppsFlyerLib.getInstance().getAppsFlyerUID(Application.context!!).orEmpty(),
                getStringPref(adsCacheKey, null)

            ))).executeIgnore()

    }

    fun updateAdsId() {

        // Stores the value before sending, so send reads the value just written.
        fun flush(adsId: String?) {

            putStringPref(adsCacheKey, adsId)

            send()

        }

        if (!AccountManager.isAuthorized()) return

        val current = getStringPref(adsCacheKey)

        // Looks the id up again when nothing usable is cached. Otherwise it does so on about 1
        // call in 11, because (0..10) holds 11 values and only 3 passes.
        if (current.isNullOrBlank() || (0..10).random() == 3) {

            // The advertising id lookup must run off the main thread, so it is handed to
            // Blaster.runInBackground.
            Blaster.runInBackground(object : Runnable {

                override fun run() {

                    try {

                        val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.context!!)

                        // When the user limits ad tracking, the lookup is handled as a failure and
                        // stores "-".
                        if (advertisingIdInfo.isLimitAdTrackingEnabled) throw Throwable("limited tracking")

                        val id = advertisingIdInfo.id

                        if (id.isNullOrBlank()) throw Throwable("id is empty")

                        // An unchanged id skips both the write and the network send.
                        if (id == getStringPref(adsCacheKey)) return

                        flush(id)

                    } catch (throwable: Throwable) {

                        // Any failure stores "-", and the error is also sent with sendThrowable.
                        // Because "-" is not blank, later calls only retry on the random 1-in-11
                        // branch.
                        flush("-")

                        sendThrowable(throwable)

                    }

                }

            })

        }

    }

    /**
     * The map always holds the success flag, the processing duration and the size as a readable
     * string. The video duration, width and height are added only when info is not null.
     */
    fun buildFFMPEGParams(info: VideoInfo?, size: Long, durationProcess: Long, successful: Boolean): Map<String, Any> {

        val map = HashMap<String, Any>()

        map[FFMPEG_SUCCESSFUL] = successful

        map[DURATION_PROCESS] = durationProcess

        if (info != null) {

            map[VIDEO_DURATION] = info.duration

            map[VIDEO_WIDTH] = info.width

            map[VIDEO_HEIGHT] = info.height

        }

        map[VIDEO_SIZE] = size.toReadableFileSize()

        return map

    }

}
