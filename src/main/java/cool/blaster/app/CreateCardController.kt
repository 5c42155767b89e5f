/*
 * Keeps the in-memory state of the card creation tabs, a persisted set of fake card metadata and a
 * slideshow list, each restored from and saved to string preferences as JSON. Video tab state is
 * looked up by tab type constant. The duration helpers combine a tab's music and microphone
 * setting with a 30 second default to cap recording length. Tab changes stay in memory until
 * saveState writes them.
 */
package cool.blaster.app

import cool.blaster.api.data.CreateCardState
import cool.blaster.api.data.FakeCardMeta
import cool.blaster.api.data.Gender
import cool.blaster.api.data.Music
import cool.blaster.api.data.PhotoBioState
import cool.blaster.api.data.Slideshow
import cool.blaster.api.data.Tag
import cool.blaster.api.data.VideoCreateCardState
import cool.blaster.api.method.SlideshowsRequest
import cool.blaster.data.DataModule
import cool.blaster.data.json.fromJson
import cool.blaster.util.getString
import cool.blaster.util.getStringPref
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.putStringPref
import cool.blaster.util.removePref
import cool.blaster.util.toJson
import java.io.File
import kotlin.math.roundToLong

object CreateCardController {

    const val TAB_STATES_KEY = "tab_states"
    const val SLIDESHOWS_KEY = "slideshows"
    const val FAKE_CARDS_META = "fake_cards_meta"
    /**
     * Default cap in milliseconds, used by both duration helpers.
     */
    const val DEFAULT_MAX_DURATION = 30000L //30s

    /**
     * Tab type codes; only INTERVIEW, MULTI and LIVE have video tab state, so PHOTO_BIO and
     * GALLERY make getVideoTabState throw.
     */
    const val INTERVIEW = 0
    const val MULTI = 1
    const val LIVE = 2
    const val PHOTO_BIO = 3
    const val GALLERY = 6

    private val slideshowsRequest = SlideshowsRequest()

    var slideshows = ArrayList<Slideshow>()

    /**
     * Restored once, when the object initializes: with no stored pref it is a fresh
     * CreateCardState, while a stored string that fails to parse throws.
     */
    val createCardState = getStringPref(TAB_STATES_KEY, null)?.let {
        DataModule.jsonSerializer.fromJson<CreateCardState>(it, CreateCardState::class.java) ?: error("Error parse json: $it")
    } ?: CreateCardState()

    val fakeCardsMeta = DataModule.jsonSerializer.fromJson<HashSet<FakeCardMeta>>(getStringPref(FAKE_CARDS_META, null))
        ?: HashSet<FakeCardMeta>()

    /**
     * Uses the cached slideshows pref if present, otherwise the bundled JSON string for the user's
     * gender, so AccountManager.user must be set before first access.
     */
    init {
        val key = if (AccountManager.user.gender == Gender.FEMALE) R.string.photomovie_json_female else R.string.photomovie_json_male
        val cachedJson = getStringPref(SLIDESHOWS_KEY, getString(key))
        slideshows = DataModule.jsonSerializer.fromJson<ArrayList<Slideshow>>(cachedJson) ?: ArrayList()
    }

    fun loadSlideshows() {
        // Runs asynchronously; a null response leaves the current list untouched, otherwise the
        // cache, the list and the UI notification are updated in that order.
        slideshowsRequest.execute { responses, _ ->
            responses?.let {
                putStringPref(SLIDESHOWS_KEY, it.slideshows.toJson())
                slideshows = it.slideshows
                NotificationCenter.postNotificationUI(NotificationCenter.slideshowsListNotify)
            }
        }
    }

    fun clearState() {
        createCardState.apply {
            interviewState.microphoneEnabled = true
            // Needs a non-null, non-empty melodies list: the interview tab resets to its first
            // melody while the other tabs reset to no music.
            interviewState.music = MusicController.getMelodiesList()!![0]
            multiState.microphoneEnabled = true
            multiState.music = null
            liveState.microphoneEnabled = true
            liveState.music = null
            photoBioState.text = null
            photoBioState.imageUri = null
            photoBioState.color = 1
        }
        InterviewController.clear()
        MultipartVideoController.clear()
        // With the pref gone, the next process start builds a default CreateCardState.
        removePref(TAB_STATES_KEY)
        NotificationCenter.postNotificationUI(NotificationCenter.trackStateNotify)
    }

    fun addFakeCardMeta(cardId: Long, type: Int, music: Music?, tags: Tag?, galleryFilesUri: ArrayList<String>?) {
        // A card that already has meta is left unchanged and only logged; after each addition the
        // whole set is rewritten to prefs.
        for (cardMeta in fakeCardsMeta) {
            if (cardMeta.cardId == cardId) {
                loge("Don't need to add fake card meta. Reason: Card $cardId already has meta")
                return
            }
        }
        fakeCardsMeta.add(FakeCardMeta(cardId, type, music, tags, galleryFilesUri))
        putStringPref(FAKE_CARDS_META, fakeCardsMeta.toJson())
        logd("Fake card meta has been added for card $cardId")
    }

    fun getFakeCardMetaById(cardId: Long): FakeCardMeta? {
        for (cardMeta in fakeCardsMeta) {
            if (cardMeta.cardId == cardId) {
                return cardMeta
            }
        }
        return null
    }

    fun removeFakeCardMeta(cardId: Long) {
        for (cardMeta in fakeCardsMeta) {
            if (cardMeta.cardId == cardId) {
                // Breaking right after removal stops iteration over the modified set; an emptied
                // set removes the pref instead of saving an empty list.
                fakeCardsMeta.remove(cardMeta)
                if (fakeCardsMeta.isEmpty()) {
                    removePref(FAKE_CARDS_META)
                } else {
                    putStringPref(FAKE_CARDS_META, fakeCardsMeta.toJson())
                }
                break
            }
        }
    }

    fun clearFakeCardsMeta() {
        fakeCardsMeta.clear()
        removePref(FAKE_CARDS_META)
    }

    fun removeFinalVideo() {
        File(Application.context!!.filesDir, "finalVideo.mp4").delete()
    }

    fun saveState() {
        logd("Tab states has been saved to prefs")
        // setMicrophoneEnabled and setMusicForTab only change memory; this call persists them.
        putStringPref(TAB_STATES_KEY, createCardState.toJson())
    }

    fun getVideoTabState(tabType: Int): VideoCreateCardState = when (tabType) {
        INTERVIEW -> createCardState.interviewState
        MULTI -> createCardState.multiState
        LIVE -> createCardState.liveState
        else -> throw IllegalArgumentException("Wrong tab state position")
    }

    fun getPhotoBioState(): PhotoBioState = createCardState.photoBioState

    fun setMicrophoneEnabled(tabType: Int, enabled: Boolean) {
        getVideoTabState(tabType).microphoneEnabled = enabled
    }

    fun isMicrophoneEnabled(tabType: Int) = getVideoTabState(tabType).microphoneEnabled

    fun setMusicForTab(tabType: Int, music: Music) {
        val videoTabState = getVideoTabState(tabType)
        videoTabState.music = music
    }

    /**
     * Returns a whole-second cap taken from the music, or -1 for no cap. It gives -1 when there is
     * no music, the microphone is on, the tab is not INTERVIEW or MULTI, or the music runs 30 s or
     * more. For example, 12.7 s of music gives 12700 ms, which is under 30000, so the result is
     * 12.
     */
    fun getMaxVideoDurationWithMusic(tabType: Int): Int {
        val videoTabState = getVideoTabState(tabType)
        return videoTabState.music?.let {
            if (videoTabState.microphoneEnabled) {
                return@let -1
            }
            val musicDuration = (it.duration * 1000).roundToLong()
            when (tabType) {
                INTERVIEW ->
                    if (musicDuration < DEFAULT_MAX_DURATION) it.duration.toInt()
                    else -1
                MULTI ->
                    if (musicDuration < DEFAULT_MAX_DURATION) it.duration.toInt()
                    else -1
                else -> -1
            }
        } ?: -1
    }

    /**
     * Same rules in milliseconds, falling back to the default: 12.7 s of music with the microphone
     * off on INTERVIEW gives 12700, while LIVE or 45 s of music gives 30000.
     */
    fun getMaxFinalVideoDuration(tabType: Int): Long {
        val videoTabState = getVideoTabState(tabType)
        videoTabState.music?.let {
            if (!videoTabState.microphoneEnabled) {
                val durationInMillis = (it.duration * 1000).roundToLong()
                when (tabType) {
                    INTERVIEW -> {
                        if (durationInMillis < getDefaultMaxVideoDuration(tabType)) {
                            return durationInMillis
                        }
                    }
                    MULTI -> {
                        if (durationInMillis < getDefaultMaxVideoDuration(tabType)) {
                            return durationInMillis
                        }
                    }
                }
            }
        }
        return getDefaultMaxVideoDuration(tabType)
    }

    fun getDefaultMaxVideoDuration(tabType: Int): Long = DEFAULT_MAX_DURATION

    /**
     * GALLERY and unknown codes map to undefined.
     */
    fun getVideoTabNameById(tabType: Int): String = when (tabType) {
        INTERVIEW -> "interview"
        MULTI -> "multi"
        LIVE -> "live"
        PHOTO_BIO -> "photo"
        else -> "undefined"
    }
}
