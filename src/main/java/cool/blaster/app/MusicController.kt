/*
 * Keeps one shared ExoPlayer that previews a single Music at a time, along with cached melody and
 * song lists and a single-slot track downloader. play(music) either toggles the current track or
 * stops it, posts musicUpdate for the old id and prepares the new uri. The player's own callbacks
 * clear currentMusic when playback goes idle, ends or fails, and getState reads currentMusic and
 * the player to answer for a given id. Both lists are held in memory, mirrored as JSON in
 * preferences and refreshed from the network once their sync time is more than an hour old, with
 * songs fetched page by page. Listeners learn of changes through NotificationCenter posts rather
 * than return values.
 */
package cool.blaster.app

import android.annotation.SuppressLint
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import cool.blaster.api.API
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.Music
import cool.blaster.api.data.MusicList
import cool.blaster.api.method.MelodiesRequest
import cool.blaster.api.method.SongsRequest
import cool.blaster.data.DataModule
import cool.blaster.util.TimeUtil
import cool.blaster.util.cancel
import cool.blaster.util.getIntPref
import cool.blaster.util.getStringPref
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.postBG
import cool.blaster.util.postUI
import cool.blaster.util.putIntPref
import cool.blaster.util.putStringPref
import cool.blaster.util.toJson
import cool.blaster.util.toast

/**
 * A singleton, so the player, the lists and the download slot are shared by all callers; it also
 * serves as the player's analytics listener.
 */
object MusicController : AnalyticsListener {

    /**
     * getState returns only STATE_DEFAULT or STATE_PLAY: a paused or idle track reads as
     * STATE_DEFAULT, and a loading one reads as STATE_PLAY.
     */
    const val STATE_DEFAULT = 0
    const val STATE_PLAY = 1
    const val STATE_PAUSE = 2
    const val STATE_LOADING = 3

    /**
     * The track the player holds, or null. It is cleared by stop, by a track switch in
     * play(music), and by the listener on error, idle or end; getState compares ids against it.
     */
    private var currentMusic: Music? = null

    @SuppressLint("StaticFieldLeak")
    private val dataSourceFactory = DefaultDataSourceFactory(Application.context!!, API.USER_AGENT)
    /**
     * Wraps the data source factory; play(music) builds one progressive source per track uri from
     * it.
     */
    private val audioSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
    private val player = SimpleExoPlayer.Builder(Application.context!!).build()

    /**
     * True only while player.prepare runs inside play(music), so isLoading reports loading before
     * the player has changed its own state.
     */
    private var startLoading = false

    init {
        // Registered once at creation, so onPlayerError and onPlayerStateChanged below receive
        // this player's events.
        player.addAnalyticsListener(this)
    }

    /**
     * Entry point for a tap on a track. When offline it shows a toast, stops only if playback was
     * requested, and returns. For the same id it does nothing while loading and otherwise toggles
     * pause and play. For a different id it stops the old track, announces the old id, prepares
     * the new uri and starts it.
     */
    fun play(music: Music) {
        if (!NetworkModule.connectionLifecycle.isNetworkOnline()) {
            toast(R.string.toast_error_connection)
            if (player.playWhenReady) stop()
            return
        }

        if (currentMusic?.id == music.id) {
            if (isLoading()) return

            if (player.playWhenReady) pause() else play()
            return
        }

        // Clear currentMusic before posting musicUpdate for the old id, so listeners that call
        // getState(oldId) already see STATE_DEFAULT.
        currentMusic?.also {
            player.stop()

            val id = it.id
            currentMusic = null
            NotificationCenter.postNotificationUI(NotificationCenter.musicUpdate, id)
        }
        currentMusic = music

        // startLoading brackets prepare, so a getState(music.id) call made in between sees
        // STATE_PLAY rather than STATE_DEFAULT.
        startLoading = true
        val source = audioSourceFactory.createMediaSource(music.uri)
        player.prepare(source)
        startLoading = false

        play()
    }

    /**
     * Answers for one id. A null or different id gives STATE_DEFAULT; the current id gives
     * STATE_PLAY while loading or when ready with playWhenReady, and STATE_DEFAULT otherwise.
     * Example: with id 5 current, paused and ready, getState(5) and getState(9) both give
     * STATE_DEFAULT.
     */
    fun getState(id: Long?) = when {
        (id == null || currentMusic?.id != id)
        -> STATE_DEFAULT

        isLoading()
        -> STATE_PLAY

        player.playbackState == Player.STATE_READY && player.playWhenReady
        -> STATE_PLAY

        else
        -> STATE_DEFAULT
    }

    @JvmStatic
    fun stop() {
        currentMusic?.also {
            player.playWhenReady = false
            player.stop()

            val id = it.id
            currentMusic = null
            NotificationCenter.postNotificationUI(NotificationCenter.musicUpdate, id)
        }
    }

    /**
     * Keeps the prepared source and currentMusic, so a later play(music) with the same id resumes
     * at the same position through the toggle branch.
     */
    fun pause() {
        if (currentMusic == null) return

        player.playWhenReady = false
        NotificationCenter.postNotificationUI(NotificationCenter.musicUpdate, currentMusic!!.id)
    }

    /**
     * Resumes the prepared track. An ended track is first rewound to 0 so it plays again instead
     * of staying at the end.
     */
    private fun play() {
        if (currentMusic == null) return

        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        player.playWhenReady = true

        currentMusic?.let {
            NotificationCenter.postNotificationUI(NotificationCenter.musicUpdate, it.id)
        }
    }

    /**
     * Loading means either that prepare is in progress here, or that the player is still fetching
     * data or buffering.
     */
    private fun isLoading(): Boolean = if (!startLoading) {
        player.isLoading() || player.playbackState == Player.STATE_BUFFERING
    } else {
        true
    }

    //region Player listener
    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: ExoPlaybackException) {
        // A failed source forgets the track, so the next play(music) with the same id prepares it
        // again. No musicUpdate notification is posted from here.
        currentMusic = null
    }

    /**
     * Idle and ended both clear currentMusic, so after a track finishes getState reports
     * STATE_DEFAULT and tapping it again prepares it from scratch. No musicUpdate is posted here
     * either.
     */
    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) currentMusic = null
    }
    //endregion

    // Константы для сохранения настроек
    private val songsState = SongsState()

    /**
     * Preference keys for the stored melody JSON and for the time of its last successful fetch.
     */
    private const val MELODIES_LIST = "music_list"
    private const val MELODIES_LAST_SYNC_TIME = "music_list_last_sync_time"

    /**
     * Default melody list as a JSON array, parsed by getMelodiesList when nothing has been stored
     * under MELODIES_LIST yet.
     */
    private const val baseMusicListJSON = "[{\"id\":\"7\",\"icon\":\"https://cdn.melody.example/images/default.png\",\"name\":\"default\",\"order\":1,\"file\":\"https://cdn.melody.example/music/default.mp3\",\"created_at\":\"2019-09-13T16:16:39.226Z\",\"updated_at\":\"2019-09-13T16:16:39.226Z\"},{\"id\":\"1\",\"icon\":\"https://cdn.melody.example/images/action.png\",\"name\":\"action\",\"order\":2,\"file\":\"https://cdn.melody.example/music/action.mp3\",\"created_at\":\"2019-09-13T16:13:32.796Z\",\"updated_at\":\"2019-09-13T16:13:32.796Z\"},{\"id\":\"24\",\"icon\":\"https://cdn.melody.example/images/beauty.png\",\"name\":\"beauty\",\"order\":3,\"file\":\"https://cdn.melody.example/music/beauty.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"25\",\"icon\":\"https://cdn.melody.example/images/prima.png\",\"name\":\"prima\",\"order\":4,\"file\":\"https://cdn.melody.example/music/prima.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"26\",\"icon\":\"https://cdn.melody.example/images/glamour.png\",\"name\":\"glamour\",\"order\":5,\"file\":\"https://cdn.melody.example/music/glamour.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"3\",\"icon\":\"https://cdn.melody.example/images/calm.png\",\"name\":\"calm\",\"order\":6,\"file\":\"https://cdn.melody.example/music/calm.mp3\",\"created_at\":\"2019-09-13T16:14:10.953Z\",\"updated_at\":\"2019-09-13T16:14:10.953Z\"},{\"id\":\"27\",\"icon\":\"https://cdn.melody.example/images/vintage.png\",\"name\":\"vintage\",\"order\":7,\"file\":\"https://cdn.melody.example/music/vintage.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"28\",\"icon\":\"https://cdn.melody.example/images/whistle.png\",\"name\":\"whistle\",\"order\":8,\"file\":\"https://cdn.melody.example/music/whistle.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"29\",\"icon\":\"https://cdn.melody.example/images/charm.png\",\"name\":\"charm\",\"order\":9,\"file\":\"https://cdn.melody.example/music/charm.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"11\",\"icon\":\"https://cdn.melody.example/images/deep.png\",\"name\":\"deep\",\"order\":10,\"file\":\"https://cdn.melody.example/music/deep.mp3\",\"created_at\":\"2019-09-13T16:21:42.777Z\",\"updated_at\":\"2019-09-13T16:21:42.777Z\"},{\"id\":\"30\",\"icon\":\"https://cdn.melody.example/images/love.png\",\"name\":\"love\",\"order\":11,\"file\":\"https://cdn.melody.example/music/love.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"31\",\"icon\":\"https://cdn.melody.example/images/sparkle.png\",\"name\":\"sparkle\",\"order\":12,\"file\":\"https://cdn.melody.example/music/sparkle.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"32\",\"icon\":\"https://cdn.melody.example/images/flirt.png\",\"name\":\"flirt\",\"order\":13,\"file\":\"https://cdn.melody.example/music/flirt.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"14\",\"icon\":\"https://cdn.melody.example/images/party.png\",\"name\":\"party\",\"order\":14,\"file\":\"https://cdn.melody.example/music/party.mp3\",\"created_at\":\"2019-09-13T16:21:42.777Z\",\"updated_at\":\"2019-09-13T16:21:42.777Z\"},{\"id\":\"33\",\"icon\":\"https://cdn.melody.example/images/peaceful.png\",\"name\":\"peaceful\",\"order\":15,\"file\":\"https://cdn.melody.example/music/peaceful.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"16\",\"icon\":\"https://cdn.melody.example/images/rising.png\",\"name\":\"rising\",\"order\":16,\"file\":\"https://cdn.melody.example/music/rising.mp3\",\"created_at\":\"2019-09-13T16:40:40.464Z\",\"updated_at\":\"2019-09-13T16:40:40.464Z\"},{\"id\":\"34\",\"icon\":\"https://cdn.melody.example/images/romantic.png\",\"name\":\"romantic\",\"order\":17,\"file\":\"https://cdn.melody.example/music/romantic.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"17\",\"icon\":\"https://cdn.melody.example/images/smile.png\",\"name\":\"smile\",\"order\":18,\"file\":\"https://cdn.melody.example/music/smile.mp3\",\"created_at\":\"2019-09-13T16:40:40.464Z\",\"updated_at\":\"2019-09-13T16:40:40.464Z\"},{\"id\":\"35\",\"icon\":\"https://cdn.melody.example/images/soft.png\",\"name\":\"soft\",\"order\":19,\"file\":\"https://cdn.melody.example/music/soft.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"15\",\"icon\":\"https://cdn.melody.example/images/positive.png\",\"name\":\"positive\",\"order\":20,\"file\":\"https://cdn.melody.example/music/positive.mp3\",\"created_at\":\"2019-09-13T16:40:40.464Z\",\"updated_at\":\"2019-09-13T16:40:40.464Z\"},{\"id\":\"13\",\"icon\":\"https://cdn.melody.example/images/house.png\",\"name\":\"house\",\"order\":21,\"file\":\"https://cdn.melody.example/music/house.mp3\",\"created_at\":\"2019-09-13T16:21:42.777Z\",\"updated_at\":\"2019-09-13T16:21:42.777Z\"},{\"id\":\"5\",\"icon\":\"https://cdn.melody.example/images/club.png\",\"name\":\"club\",\"order\":22,\"file\":\"https://cdn.melody.example/music/club.mp3\",\"created_at\":\"2019-09-13T16:14:49.614Z\",\"updated_at\":\"2019-09-13T16:14:49.614Z\"},{\"id\":\"36\",\"icon\":\"https://cdn.melody.example/images/trance.png\",\"name\":\"trance\",\"order\":23,\"file\":\"https://cdn.melody.example/music/trance.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"37\",\"icon\":\"https://cdn.melody.example/images/heroic.png\",\"name\":\"heroic\",\"order\":24,\"file\":\"https://cdn.melody.example/music/heroic.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"18\",\"icon\":\"https://cdn.melody.example/images/summer.png\",\"name\":\"summer\",\"order\":25,\"file\":\"https://cdn.melody.example/music/summer.mp3\",\"created_at\":\"2019-09-13T16:40:40.464Z\",\"updated_at\":\"2019-09-13T16:40:40.464Z\"},{\"id\":\"38\",\"icon\":\"https://cdn.melody.example/images/drama.png\",\"name\":\"drama\",\"order\":26,\"file\":\"https://cdn.melody.example/music/drama.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"19\",\"icon\":\"https://cdn.melody.example/images/travel.png\",\"name\":\"travel\",\"order\":27,\"file\":\"https://cdn.melody.example/music/travel.mp3\",\"created_at\":\"2019-09-13T16:40:40.464Z\",\"updated_at\":\"2019-09-13T16:40:40.464Z\"},{\"id\":\"39\",\"icon\":\"https://cdn.melody.example/images/hiphop.png\",\"name\":\"hiphop\",\"order\":28,\"file\":\"https://cdn.melody.example/music/hiphop.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"40\",\"icon\":\"https://cdn.melody.example/images/oldschool.png\",\"name\":\"oldschool\",\"order\":29,\"file\":\"https://cdn.melody.example/music/oldschool.mp3\",\"created_at\":\"2019-09-19T18:11:46.169Z\",\"updated_at\":\"2019-09-19T18:11:46.169Z\"},{\"id\":\"12\",\"icon\":\"https://cdn.melody.example/images/harmonic.png\",\"name\":\"harmonic\",\"order\":30,\"file\":\"https://cdn.melody.example/music/harmonic.mp3\",\"created_at\":\"2019-09-13T16:21:42.777Z\",\"updated_at\":\"2019-09-13T16:21:42.777Z\"},{\"id\":\"8\",\"icon\":\"https://cdn.melody.example/images/energy.png\",\"name\":\"energy\",\"order\":31,\"file\":\"https://cdn.melody.example/music/energy.mp3\",\"created_at\":\"2019-09-13T16:16:39.226Z\",\"updated_at\":\"2019-09-13T16:16:39.226Z\"},{\"id\":\"6\",\"icon\":\"https://cdn.melody.example/images/dance.png\",\"name\":\"dance\",\"order\":32,\"file\":\"https://cdn.melody.example/music/dance.mp3\",\"created_at\":\"2019-09-13T16:15:17.337Z\",\"updated_at\":\"2019-09-13T16:15:17.337Z\"},{\"id\":\"20\",\"icon\":\"https://cdn.melody.example/images/upbeat.png\",\"name\":\"upbeat\",\"order\":33,\"file\":\"https://cdn.melody.example/music/upbeat.mp3\",\"created_at\":\"2019-09-13T16:40:40.464Z\",\"updated_at\":\"2019-09-13T16:40:40.464Z\"},{\"id\":\"21\",\"icon\":\"https://cdn.melody.example/images/warm.png\",\"name\":\"warm\",\"order\":34,\"file\":\"https://cdn.melody.example/music/warm.mp3\",\"created_at\":\"2019-09-13T16:40:40.464Z\",\"updated_at\":\"2019-09-13T16:40:40.464Z\"}]"

    /**
     * Public key. SONGS_LIST holds the accumulated song pages as JSON and is rewritten after each
     * page.
     */
    const val SONGS_LIST = "songs_list"
    private const val SONGS_LAST_SYNC_TIME = "songs_last_sync_time"

    // Внутренние переменные
    private var melodiesList: MusicList? = null
    /**
     * In-memory copies of the two lists; null means the next getter reads preferences again.
     */
    private var musicList: MusicList? = null

    /**
     * One request object per list, reused for every load; their isActive checks keep fetches from
     * overlapping.
     */
    private val melodiesRequest = MelodiesRequest()
    private val songsRequest = SongsRequest()

    /**
     * Read from preferences once, when the object is created. Each assignment is written back, so
     * the hourly staleness check survives restarts.
     */
    var lastMelodiesSyncTime: Int = getIntPref(MELODIES_LAST_SYNC_TIME, 0)
        set(value) {
            field = value
            putIntPref(MELODIES_LAST_SYNC_TIME, value)
        }
    var lastSongsSyncTime: Int = getIntPref(SONGS_LAST_SYNC_TIME, 0)
        set(value) {
            field = value
            putIntPref(SONGS_LAST_SYNC_TIME, value)
        }

    // region Melodies
    fun setMelodiesList(melodiesList: MusicList?) {
        MusicController.melodiesList = melodiesList
    }

    /**
     * Starts a background refresh when the last sync is more than 3600 s old, but returns at once
     * with what it already has: memory first, then the stored JSON, then the default list.
     * Example: a sync at 1000 and now 4601 gives 4601 > 4600, so loadMelodies runs; at 4600 it
     * does not. A null parse result throws IllegalStateException with the JSON in the message.
     */
    fun getMelodiesList(): MusicList? {
        if (TimeUtil.unixNow > lastMelodiesSyncTime + 60 * 60) {
            loadMelodies()
        }

        if (melodiesList != null) return melodiesList

        val list: MusicList? = getStringPref(MELODIES_LIST, baseMusicListJSON)?.let {
            checkNotNull(DataModule.jsonSerializer.fromJson(it, MusicList::class.java)) { "Error parse json: $it" }
        }
        melodiesList = list
        return list
    }

    /**
     * Does nothing while a fetch is in flight. On success the result replaces the list in memory
     * and in preferences, the sync time moves to now, and melodiesListNotify goes out on the UI
     * thread. On failure only a log line is written and the sync time stays old, so the next
     * getMelodiesList call retries.
     */
    fun loadMelodies() {
        if (melodiesRequest.isActive()) return

        melodiesRequest.execute { result, _ ->
            if (result != null) {
                logd("Melodies were loaded. Size: ${result.size}; Melodies: $result")

                setMelodiesList(result)

                putStringPref(MELODIES_LIST, result.toJson())
                lastMelodiesSyncTime = TimeUtil.unixNow

                NotificationCenter.postNotificationUI(NotificationCenter.melodiesListNotify)
            } else {
                loge("Error on melodies loading")
            }
        }
    }
    // endregion

    // region Songs
    fun setMusicList(musicList: MusicList?) {
        MusicController.musicList = musicList
    }

    /**
     * Follows the same hourly rule as melodies, but songs have no bundled default, so a missing or
     * empty stored string gives null. The empty check matters because loadSongs writes an empty
     * string when it resets to page 0.
     */
    fun getMusicList(): MusicList? {
        if (TimeUtil.unixNow > lastSongsSyncTime + 60 * 60) {
            loadSongs()
        }

        if (musicList != null) return musicList

        val json = getStringPref(SONGS_LIST, null)

        if (json.isNullOrEmpty()) return null

        musicList = checkNotNull(DataModule.jsonSerializer.fromJson(json, MusicList::class.java)) { "Error parse json: $json" }
        return musicList
    }

    /**
     * Fetches the next page of songs and appends it to the stored list. Nothing happens once the
     * end was reached, while the request is active, or while isRunning is already set; the
     * compareAndSet lets only one caller through.
     */
    fun loadSongs() {
        if (songsRequest.isActive() || songsState.isEndReached) {
            logd("Don't need to load songs. Reason: Request is active")
            return
        }

        if (!songsState.isRunning.compareAndSet(false, true)) return

        // The request is positioned by the page number held in songsState. loadSongs never resets
        // it, so each later call asks for the following page.
        songsRequest.updateOffsetAndLimit(songsState.currentPage.get())
        songsRequest.execute { result, exception ->
            if (result == null || exception != null) {
                songsState.isRunning.compareAndSet(true, false)
                return@execute
            }

            // A page shorter than 50 marks the end: 50 results leave loading possible, while 37 or
            // 0 stop further calls.
            songsState.isEndReached = result.isEmpty() || result.size < 50

            // Page 0 replaces rather than extends: the stored and in-memory lists are wiped before
            // the first page is added.
            if (songsState.currentPage.get() == 0) {
                putStringPref(SONGS_LIST, "")
                setMusicList(null)
            }
            // This getMusicList may call loadSongs again when the sync time is old, but isRunning
            // is still true here, so that nested call returns without fetching.
            val currentList = getMusicList() ?: MusicList()

            currentList.addAll(result)

            setMusicList(currentList)
            // Stored after every page, so preferences hold every page fetched so far.
            putStringPref(SONGS_LIST, getMusicList()?.toJson() ?: "")
            lastSongsSyncTime = TimeUtil.unixNow

            // The page counter advances before the flag is released, so the next caller let in
            // sees the new page.
            songsState.currentPage.incrementAndGet()

            songsState.isRunning.compareAndSet(true, false)
        }

    }
    // endregion

    // region Downloading track
    private var downloadingTrack: Music? = null

    /**
     * Re-announces the track that is currently downloading. It is posted with a delay and
     * cancelled on completion, so downloads that finish within 200 ms never post
     * trackStartDownloading.
     */
    private val trackLoadingRunnable = object : Runnable {
        override fun run() {
            downloadingTrack?.let {
                NotificationCenter.postNotification(NotificationCenter.trackStartDownloading, it)
            }
        }
    }

    /**
     * Non-null while a download is in progress; downloadTrack treats it as the single slot.
     */
    fun getDownloadingTrack(): Music? = downloadingTrack

    /**
     * Being public, this also lets other code occupy or release the slot directly.
     */
    fun setDownloadingTrack(downloadingTrack: Music?) {
        MusicController.downloadingTrack = downloadingTrack
    }

    /**
     * Saves a track's url into its cachedFile on a background thread and reports the outcome with
     * trackStateNotify.
     */
    fun downloadTrack(music: Music) {
        logd("Start music ${music.name} downloading")
        // Only one download at a time. A second request is not queued; it just re-posts
        // trackStartDownloading for the track already in progress.
        val inProgress = downloadingTrack
        if (inProgress != null) {
            NotificationCenter.postNotification(NotificationCenter.trackStartDownloading, inProgress)
            return
        }

        // The slot is taken before anything is posted, so trackLoadingRunnable finds this track
        // when it fires after 200 ms.
        downloadingTrack = music

        postUI(trackLoadingRunnable, 200L)

        postBG(object : Runnable {
            override fun run() {
                // Runs on the background thread from postBG and blocks it until the download
                // returns true or false.
                val success = API.download(music.url, music.cachedFile)
                if (success) {
                    logd("Music ${music.name} has been downloaded")
                    // Cancelling first keeps a late trackStartDownloading from following the
                    // completion notice.
                    cancel(trackLoadingRunnable)
                    NotificationCenter.postNotificationUI(NotificationCenter.trackStateNotify, music)
                } else {
                    loge("Error on ${music.name} downloading")
                    // The partial file is removed right away.
                    music.cachedFile
                            .delete()
                    cancel(trackLoadingRunnable)
                    // trackStateNotify is posted on both success and failure, so listeners must
                    // check the file themselves.
                    NotificationCenter.postNotificationUI(NotificationCenter.trackStateNotify, music)
                }

                // Cleared last, so new downloadTrack calls are refused until the trackStateNotify
                // notification has been posted.
                setDownloadingTrack(null)
            }
        })
    }
    // endregion
}
