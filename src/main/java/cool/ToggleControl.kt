/*
 * Keeps developer and device toggles in preferences through the getBoolPref and getIntPref
 * helpers, under keys prefixed with PREFIX, and gives each one a getter and setter that apply its
 * own default. Plain toggles are stored as booleans. Camera2, the device flag and the video codec
 * are stored as ints where 0 means not yet decided, so the first read works out a default, writes
 * it back, and later reads return the stored choice. Items lists the toggles a developer screen
 * can show, and the by-key dispatchers let each Item read and write its toggle. Several getters
 * read others, so one read can run device detection and write several keys.
 */
package cool

import android.os.Build
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.util.GovnoUtils
import cool.blaster.util.getBoolPref
import cool.blaster.util.getIntPref
import cool.blaster.util.getString
import cool.blaster.util.logd
import cool.blaster.util.putBoolPref
import cool.blaster.util.putIntPref
import java.util.Locale
import kotlin.math.max

object ToggleControl {

    private const val LOG = "ToggleControl"

    /**
     * Public and joined to every short key by getKey, so "video.codec" is stored as
     * "toggle.control.video.codec".
     */
    const val PREFIX = "toggle.control"

    private const val IS_GOVNO_DEVICE_KEY = "device.govno"
    private const val SOFTWARE_CAMERA_ZOOM_KEY = "camera.zoom.software"
    private const val USE_CAMERA2_KEY = "camera.use_new_api"
    private const val USE_DEV_SERVER_KEY = "dev.server"
    private const val INSTAGRAM_KEY = "dev.instagram"
    private const val MODERATOR_MOD = "dev.moderator_mode"
    private const val SWYPEBACK = "dev.swypeback"
    private const val HIDE_FOLLOW_PROMPT = "dev.hide.follow.prompt"
    private const val IS_ANONYMOUS_VIEWER = "dev.is_anonymous_viewer"
    private const val USE_STREAM_PLAYER_BUFFER_DURATIONS_DEFAULT = "dev.stream.player.buffer.default"
    private const val DISPLAY_PREVIEW_CARD = "video.display.preview"
    private const val USE_DEV_SETTINGS_KEY = "dev.setting"
    private const val VIDEO_CODEC_KEY = "video.codec"
    private const val USE_VIDEO_PREFETCH_KEY = "video.prefetch"

    /**
     * Item.type is one of these: BOOLEAN_TYPE items use getBoolean and setBoolean, and INDEX_TYPE
     * items use the index methods with getItems as the choices.
     */
    const val BOOLEAN_TYPE = 1
    const val INDEX_TYPE = 2

    /**
     * Position here is the codec index, and the stored value is the position plus 1. For example,
     * h264 is stored as 1 and h265 as 2, leaving 0 for unset.
     */
    private val videoCodecList = arrayOf(
            "h264",
            "h265",
    )

    /**
     * The entries getItems hands out, in this order. MODERATOR_MOD, SWYPEBACK and
     * USE_DEV_SETTINGS_KEY are absent and have no case in the by-key dispatchers, so they are
     * reached only through their own accessors.
     */
    private val items = arrayOf(
            Item(INDEX_TYPE, VIDEO_CODEC_KEY),
            Item(BOOLEAN_TYPE, DISPLAY_PREVIEW_CARD),
            Item(BOOLEAN_TYPE, USE_VIDEO_PREFETCH_KEY),
            Item(BOOLEAN_TYPE, USE_DEV_SERVER_KEY),
            Item(BOOLEAN_TYPE, IS_GOVNO_DEVICE_KEY),
            Item(BOOLEAN_TYPE, USE_CAMERA2_KEY),
            Item(BOOLEAN_TYPE, SOFTWARE_CAMERA_ZOOM_KEY),
            Item(BOOLEAN_TYPE, INSTAGRAM_KEY),
            Item(BOOLEAN_TYPE, HIDE_FOLLOW_PROMPT),
            Item(BOOLEAN_TYPE, USE_STREAM_PLAYER_BUFFER_DURATIONS_DEFAULT),
            Item(BOOLEAN_TYPE, IS_ANONYMOUS_VIEWER),
    )

    /**
     * Object initialisers run in text order, so videoCodecList and items must stay above this
     * block, because videoCodecName reads the list. These reads are not passive: on a fresh
     * install the first one runs device detection and stores the device, camera2 and codec
     * choices.
     */
    init {
        logd(this, LOG, "VideoCodecName: $videoCodecName")
        logd(this, LOG, "DisplayPreviewCard: $isDisplayPreviewCard")
        logd(this, LOG, "UseVideoPrefetch: $isUseVideoPrefetch")
        logd(this, LOG, "UseDevServer: $isUseDevServer")
        logd(this, LOG, "IsGovnoDevice: $isGovnoDevice")
        logd(this, LOG, "UseCamera2: $isUseCamera2")
        logd(this, LOG, "UseSoftwareCameraZoom: $isSoftwareCameraZoom")
        logd(this, LOG, "Moderator mod: $isModeratorModeEnabled")
        logd(this, LOG, "SWYPEBACK: $isSwypebackEnabled")
        logd(this, LOG, "Instagram: $isInstagramEnabled")
        logd(this, LOG, "Hide follow prompt: $isHideFollowPrompt")
        logd(this, LOG, "Anonymous viewer: $isAnonymousViewer")
    }

    /**
     * Non-moderators always get false, whatever is stored. For moderators the default is on until
     * setModeratorMode writes a value.
     */
    val isModeratorModeEnabled: Boolean
        get() {
            if (!AccountManager.isModerator) {
                return false
            }

            return getBoolean(MODERATOR_MOD, true)
        }

    fun setModeratorMode(enabled: Boolean) {
        putBoolean(MODERATOR_MOD, enabled)
    }

    /**
     * Until set explicitly, this follows the account's premium state at read time.
     */
    val isSwypebackEnabled: Boolean
        get() = getBoolean(SWYPEBACK, AccountManager.isPremiumActivated)

    fun setSwypeback(enabled: Boolean) {
        putBoolean(SWYPEBACK, enabled)
    }

    val isInstagramEnabled: Boolean
        get() = getBoolean(INSTAGRAM_KEY, true)

    fun setHideFollowPrompt(enabled: Boolean) {
        putBoolean(HIDE_FOLLOW_PROMPT, enabled)
    }

    val isHideFollowPrompt: Boolean
        get() = getBoolean(HIDE_FOLLOW_PROMPT, false)

    val isAnonymousViewer: Boolean
        get() = getBoolean(IS_ANONYMOUS_VIEWER, false)

    fun setAnonymousViewer(value: Boolean) {
        putBoolean(IS_ANONYMOUS_VIEWER, value)
    }

    fun setInstagramEnabled(enabled: Boolean) {
        putBoolean(INSTAGRAM_KEY, enabled)
    }

    /**
     * Reading this may resolve isUseCamera2 first, which can write its key.
     */
    val isSoftwareCameraZoom: Boolean
        get() {
            if (!isUseCamera2) {
                return true // auto set true if camera2 not enabled
            }

            return getBoolean(SOFTWARE_CAMERA_ZOOM_KEY)
        }

    /**
     * Writes are dropped while camera2 is off, because the getter ignores the stored value in that
     * case.
     */
    fun setSoftwareCameraZoom(softwareZoom: Boolean) {
        if (isUseCamera2) {
            putBoolean(SOFTWARE_CAMERA_ZOOM_KEY, softwareZoom)
        }
    }

    /**
     * Int states are 0 for unset, 1 for on and 2 for off, matching setCamera2.
     */
    val isUseCamera2: Boolean
        get() {
            val index = getInt(USE_CAMERA2_KEY)

            if (index == 0) {
                // A device flagged by isGovnoDevice, or one where GovnoUtils.isMIUI is true, gets
                // 2, which means off. Any other device gets 1, which means on.
                val useNew = isGovnoDevice || GovnoUtils.isMIUI

                putInt(USE_CAMERA2_KEY, if (useNew) 2 else 1)

                // Reads again so the result comes from the value just stored rather than from
                // useNew.
                return isUseCamera2
            }

            return index == 1
        }

    fun setCamera2(enabled: Boolean) {
        if (enabled) {
            putInt(USE_CAMERA2_KEY, 1)
        } else {
            putInt(USE_CAMERA2_KEY, 2)
        }
    }

    /**
     * Int states are 0 for undetected, 1 for no and 2 for yes. Detection runs only while the
     * stored value is 0, and setGovnoDevice overrides it.
     */
    val isGovnoDevice: Boolean
        get() {
            val index = getInt(IS_GOVNO_DEVICE_KEY)
            if (index == 0) {
                val model = Build.MODEL?.lowercase(Locale.getDefault())
                // Any single condition is enough: API below 24, totalMemory below 2048L*1024*1024
                // = 2147483648, fewer than 4 CPUs, no model string, or a model starting with one
                // of the listed prefixes. The L keeps the product in Long, since 2^31 overflows
                // Int.
                val isGovno = Build.VERSION.SDK_INT < 24 ||
                        GovnoUtils.totalMemory < 2048L * 1024 * 1024 ||
                        GovnoUtils.CPU_COUNT < 4 ||
                        model == null ||
                        model.startsWith("lg-m250") ||
                        model.startsWith("sm-j710f") ||
                        model.startsWith("gt-s5301") ||
                        model.startsWith("gt-s5303") ||
                        model.startsWith("gt-b5330") ||
                        model.startsWith("gt-s5302") ||
                        model.startsWith("megafon_sp-ai")

                // Caching the result means the model and memory checks run once per install unless
                // the key is reset.
                putInt(IS_GOVNO_DEVICE_KEY, if (isGovno) 2 else 1)

                return isGovno
            }

            return index == 2
        }

    fun setGovnoDevice(enabled: Boolean) {
        if (enabled) {
            putInt(IS_GOVNO_DEVICE_KEY, 2)
        } else {
            putInt(IS_GOVNO_DEVICE_KEY, 1)
        }
    }

    val isUseDevServer: Boolean
        get() {
            return getBoolean(USE_DEV_SERVER_KEY)
        }

    /**
     * The value is stored before logout runs, so every switch, even to the same value, also logs
     * the account out.
     */
    fun setUseDevServer(value: Boolean) {
        putBoolean(USE_DEV_SERVER_KEY, value)

        AccountManager.logout()
    }

    val isDisplayPreviewCard: Boolean
        get() = getBoolean(DISPLAY_PREVIEW_CARD, true)

    fun setDisplayPreviewCard(enabled: Boolean) {
        putBoolean(DISPLAY_PREVIEW_CARD, enabled)
    }

    /**
     * When unset, prefetch defaults to on, except on devices flagged by isGovnoDevice.
     */
    val isUseVideoPrefetch: Boolean
        get() = getBoolean(USE_VIDEO_PREFETCH_KEY, !isGovnoDevice)

    fun setUseVideoPrefetch(value: Boolean) {
        putBoolean(USE_VIDEO_PREFETCH_KEY, value)
    }

    val isUseDevSettings: Boolean
        get() = getBoolean(USE_DEV_SETTINGS_KEY)

    /**
     * Nothing here writes false, so once developer settings are turned on they stay on.
     */
    fun enableDevSettings() {
        putBoolean(USE_DEV_SETTINGS_KEY, true)
    }

    val videoCodecName: String
        get() = videoCodecList[videoCodecIndex]

    /**
     * For example, stored 0 on a device not flagged by isGovnoDevice becomes 2, then 1 after the
     * subtraction, giving h265. Stored 3 gives 2, which is past the list end, so the key is reset
     * to 0 and the recursive call returns the device default.
     */
    val videoCodecIndex: Int
        get() {
            var index = getInt(VIDEO_CODEC_KEY)

            if (index == 0) {
                index = if (isGovnoDevice) 1 else 2
            }

            index -= 1

            if (index >= videoCodecList.size) {
                putInt(VIDEO_CODEC_KEY, 0)

                return videoCodecIndex
            }

            return max(0, index)
        }

    /**
     * The offset of 1 keeps 0 free for unset. A negative index is clamped to 0 by putInt, which
     * turns it back into the default.
     */
    fun setVideoCodecIndex(index: Int) {
        putInt(VIDEO_CODEC_KEY, index + 1)
    }

    val isUseStreamPlayerBufferDefault: Boolean
        get() {
            return getBoolean(USE_STREAM_PLAYER_BUFFER_DURATIONS_DEFAULT)
        }

    /**
     * Private, so setBooleanByKey is the only way to change it. Unset reads false.
     */
    private fun setUseStreamPlayerBufferDefault(use: Boolean) {
        putBoolean(USE_STREAM_PLAYER_BUFFER_DURATIONS_DEFAULT, use)
    }

    /**
     * Uses String.format rather than a template, and the result is always PREFIX, a dot, then the
     * key.
     */
    private fun getKey(key: String): String {
        return String.format("%s.%s", PREFIX, key)
    }

    private fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        val key = getKey(key)

        return getBoolPref(key, defaultValue)
    }

    private fun putBoolean(key: String, value: Boolean) {
        val key = getKey(key)

        putBoolPref(key, value)
    }

    private fun getInt(key: String): Int {
        val key = getKey(key)

        // Negative stored values read as 0, so the tri-state getters treat them as unset.
        return max(0, getIntPref(key, 0))
    }

    private fun putInt(key: String, value: Int) {
        val key = getKey(key)

        // Clamping here too means no negative value is ever written through this path.
        putIntPref(key, max(0, value))
    }

    // For developer settings list
    fun getItems(): Array<Item> {
        return items
    }

    /**
     * Keys without a case, such as MODERATOR_MOD, get the dev_unknown title.
     */
    fun getKeyTitle(key: String): String {
        return when (key) {
            IS_GOVNO_DEVICE_KEY -> getString(R.string.dev_govno_device)
            USE_CAMERA2_KEY -> getString(R.string.dev_camera_2)
            SOFTWARE_CAMERA_ZOOM_KEY -> getString(R.string.dev_camera_software_zoom)
            USE_DEV_SERVER_KEY -> getString(R.string.dev_use_server)
            VIDEO_CODEC_KEY -> getString(R.string.dev_video_codec)
            DISPLAY_PREVIEW_CARD -> getString(R.string.dev_display_preview)
            USE_VIDEO_PREFETCH_KEY -> getString(R.string.dev_use_video_prefetch)
            USE_STREAM_PLAYER_BUFFER_DURATIONS_DEFAULT -> getString(R.string.dev_stream_player_buffer_default)
            INSTAGRAM_KEY -> getString(R.string.dev_instagram)
            IS_ANONYMOUS_VIEWER -> getString(R.string.dev_is_anonymous_viewer)
            HIDE_FOLLOW_PROMPT -> getString(R.string.dev_show_follow_prompt)
            else -> getString(R.string.dev_unknown)
        }
    }

    /**
     * Only the codec key has choices. Every other key gets an empty array.
     */
    fun getIndexNames(key: String): Array<String> {
        return when (key) {
            VIDEO_CODEC_KEY -> videoCodecList
            else -> arrayOf()
        }
    }

    /**
     * Unknown keys read false. That includes MODERATOR_MOD and SWYPEBACK, whatever their stored
     * value.
     */
    fun getBooleanValue(key: String): Boolean {
        return when (key) {
            IS_GOVNO_DEVICE_KEY -> isGovnoDevice
            USE_CAMERA2_KEY -> isUseCamera2
            SOFTWARE_CAMERA_ZOOM_KEY -> isSoftwareCameraZoom
            USE_DEV_SERVER_KEY -> isUseDevServer
            DISPLAY_PREVIEW_CARD -> isDisplayPreviewCard
            USE_VIDEO_PREFETCH_KEY -> isUseVideoPrefetch
            USE_STREAM_PLAYER_BUFFER_DURATIONS_DEFAULT -> isUseStreamPlayerBufferDefault
            INSTAGRAM_KEY -> isInstagramEnabled
            IS_ANONYMOUS_VIEWER -> isAnonymousViewer
            HIDE_FOLLOW_PROMPT -> isHideFollowPrompt
            else -> false
        }
    }

    fun getIndexValue(key: String): Int {
        return when (key) {
            VIDEO_CODEC_KEY -> videoCodecIndex
            else -> 0
        }
    }

    fun getIndexName(key: String): String {
        return when (key) {
            VIDEO_CODEC_KEY -> videoCodecName
            else -> "Unknown"
        }
    }

    /**
     * Only the codec key is handled, and other keys are ignored without error.
     */
    fun setIndexByKey(key: String, index: Int) {
        when (key) {
            VIDEO_CODEC_KEY -> setVideoCodecIndex(index)
        }
    }

    /**
     * Unknown keys are a no-op. Each branch goes through the named setter, so its side effects
     * still apply, such as the camera2 guard and the logout.
     */
    fun setBooleanByKey(key: String, b: Boolean) {
        when (key) {
            IS_GOVNO_DEVICE_KEY -> setGovnoDevice(b)
            USE_CAMERA2_KEY -> setCamera2(b)
            SOFTWARE_CAMERA_ZOOM_KEY -> setSoftwareCameraZoom(b)
            USE_DEV_SERVER_KEY -> setUseDevServer(b)
            DISPLAY_PREVIEW_CARD -> setDisplayPreviewCard(b)
            USE_VIDEO_PREFETCH_KEY -> setUseVideoPrefetch(b)
            USE_STREAM_PLAYER_BUFFER_DURATIONS_DEFAULT -> setUseStreamPlayerBufferDefault(b)
            INSTAGRAM_KEY -> setInstagramEnabled(b)
            IS_ANONYMOUS_VIEWER -> setAnonymousViewer(b)
            HIDE_FOLLOW_PROMPT -> setHideFollowPrompt(b)
        }
    }

    /**
     * Holds only a type and a key. Every method forwards the key to the matching dispatcher on
     * ToggleControl, so values are never cached in the Item.
     */
    class Item(val type: Int, val key: String) {

        fun getTitle(): String {
            return getKeyTitle(key)
        }

        fun setBoolean(value: Boolean) {
            setBooleanByKey(key, value)
        }

        fun getBoolean(): Boolean {
            return getBooleanValue(key)
        }

        fun getItems(): Array<CharSequence> {
            // Each codec name is cast to CharSequence so the result is an Array<CharSequence>
            // instead of Array<String>.
            return getIndexNames(key).map { it as CharSequence }.toTypedArray()
        }

        fun getIndexTitle(): String {
            return getIndexName(key)
        }

        fun setIndex(index: Int) {
            setIndexByKey(key, index)
        }

        fun getIndex(): Int {
            return getIndexValue(key)
        }
    }
}
