/*
 * Fetches a page of music tracks and announces the outcome through NotificationCenter on the UI
 * side. Paging is set through updateOffsetAndLimit before the request runs.
 */
package cool.blaster.api.method

import cool.blaster.api.ApiError
import cool.blaster.api.data.MusicList
import cool.blaster.app.MusicController
import cool.blaster.app.NotificationCenter
import cool.blaster.util.loge
import cool.blaster.util.logd

class SongsRequest : Method<MusicList>("music/tracks", "GET") {
    override fun onPostExecute(list: MusicList?) {
        super.onPostExecute(list)

        logd(msg = "Songs were loaded. Size: ${list!!.size}; Songs: $list")
        NotificationCenter.postNotificationUI(NotificationCenter.songsListNotify)
    }

    override fun onError(error: ApiError) {
        super.onError(error)

        loge(msg = "Error on music fetching: ${error.message}")
        // The error notice is posted only when MusicController holds no list yet, so a failed
        // reload leaves any list already shown without an error.
        if (MusicController.getMusicList() == null)
            NotificationCenter.postNotificationUI(NotificationCenter.songsListError)
    }

    /**
     * Turns a zero-based page into an offset. Page 2 with the default limit of 50 gives offset 100
     * and limit 50.
     */
    fun updateOffsetAndLimit(page: Int, limit: Int = DEFAULT_SONGS_LIMIT) {
        setParam("offset", page * limit)
        setParam("limit", limit)
    }
}
