/*
 * Routes integer-keyed notifications to registered observers, and each id keeps its own observer
 * list in a SparseArray. postNotification calls didReceivedNotification on each observer for that
 * id, while a counter tracks how deeply posts are nested. Adds and removes requested while the
 * counter is non-zero go to pending lists. They are applied only after the outermost post returns,
 * so an observer list is not changed while it is being iterated. Observers are stored as Any but
 * cast at dispatch, so each must implement NotificationCenterDelegate.
 */
package cool.blaster.app

import android.util.SparseArray
import cool.blaster.util.postUI

object NotificationCenter {

    /**
     * Live observers for each notification id; addObserver keeps out repeat registrations.
     */
    private val observers = SparseArray<ArrayList<Any>>()
    private val removeAfterBroadcast = SparseArray<ArrayList<Any>>()
    private val addAfterBroadcast = SparseArray<ArrayList<Any>>()
    /**
     * Counts posts in progress, so a post made from inside an observer callback does not flush
     * pending changes early.
     */
    private var broadcasting = 0

    fun postNotificationUI(id: Int, vararg args: Any) {
        // Hands the post to postUI instead of calling observers inline.
        postUI({ postNotification(id, *args) })
    }

    fun postNotification(id: Int, vararg args: Any) {
        broadcasting++
        observers[id]?.let {
            if (it.isNotEmpty()) {
                it.forEach { observer ->
                    (observer as NotificationCenterDelegate).didReceivedNotification(id, *args)
                }
            }
        }
        broadcasting--
        if (broadcasting == 0) {
            if (removeAfterBroadcast.size() != 0) {
                removeAfterBroadcast.apply {
                    for (key in 0 until size()) {
                        val itemRemove = keyAt(key)
                        get(itemRemove).forEach { r -> removeObserver(r, itemRemove) }
                    }
                    clear()
                }
            }
            if (addAfterBroadcast.size() != 0) {
                addAfterBroadcast.apply {
                    for (key in 0 until size()) {
                        val itemAdd = keyAt(key)
                        get(itemAdd).forEach { r -> addObserver(r, itemAdd) }
                    }
                    clear()
                }
            }
        }
    }

    fun addObserver(observer: Any, id: Int) {
        if (broadcasting != 0) {
            // During a broadcast the request is parked under its id. Duplicates are not checked
            // here, but they are filtered when the pending add is replayed.
            val pending = addAfterBroadcast.get(id) ?: arrayListOf<Any>().also {
                addAfterBroadcast.put(id, it)
            }
            pending.add(observer)
            return
        }
        val list = observers.get(id) ?: arrayListOf<Any>().also { observers.put(id, it) }
        // The equality check keeps one entry per observer per id, so repeated calls never cause
        // double delivery.
        if (list.find { it == observer } != null) return
        list.add(observer)
    }

    fun removeObserver(observer: Any, id: Int) {
        if (broadcasting != 0) {
            val pending = removeAfterBroadcast.get(id) ?: arrayListOf<Any>().also {
                removeAfterBroadcast.put(id, it)
            }
            pending.add(observer)
            return
        }
        // Removing an unregistered observer or an unknown id does nothing.
        observers[id]?.remove(observer)
    }

    /**
     * args carry whatever the poster passed for that id, so a receiver must know the expected
     * types for each id it handles.
     */
    interface NotificationCenterDelegate {
        fun didReceivedNotification(id: Int, vararg args: Any)
    }

    /**
     * Observers are matched by this number alone. The values below are all distinct, and a new id
     * must not reuse any of them.
     */
    const val newMatch = 31
    const val typing = 32
    const val fakeCardCreated = 23
    const val progressUpload = 24
    const val updateProfileCard = 25
    const val cameraInitied = 16
    const val emojiDidLoad = 17
    const val skuListNotify = 81
    const val purchasesListNotify = 82
    const val tabTo = 18
    const val locationPlaceholderStateNotify = 19
    const val localVideosLoaded = 3
    const val localImagesLoaded = 4
    const val profileUpdateNotify = 22
    const val cardsNotify = 5
    const val networkNotify = 6
    const val nextCard = 10
    const val cardUploaded = 11
    const val errorCardUpload = 12
    const val locationUpdated = 13
    const val setSplashProgress = 949494
    const val logout = 54
    const val newInAppPush = 55
    const val songsListError = 64
    const val trackStartDownloading = 65
    const val trackStateNotify = 66
    const val slideshowTemplateDownloaded = 73
    const val slideshowsListNotify = 71
    const val imagePrepared = 72
    const val videoProcessing = 26
    const val streamViewerClosed = 10001
    const val streamViewerOpened = 10002
    const val playerInstanceCreated = 10003
    const val allPlayerInstancesDestroyed = 10004
    const val imEngineState = 5003
    const val imEngineRemoveMatch = 5006
    const val imEngineUnreadDialogsCount = 5008
    const val dialogsAdapterInserted = 9000
    const val dialogsAdapterRemoved = 9001
    const val dialogsAdapterMoved = 9002
    const val dialogsAdapterChanged = 9003
    const val messagesNewState = 7004
    const val messagesNewList = 7005
    const val messagesNewItem = 7006
    const val messagesUpdated = 7007
    const val messagesSendDone = 7008
    const val showCustomToast = 666
    const val nextStream = 901
    const val hideLeaderboardAndShowStorePopup = 801
    const val showAd = 300
    const val adReadyToShow = 301
    const val melodiesListNotify = 61
    const val songsListNotify = 63
    const val musicUpdate = 62
    const val topScrollLiveList = 201
    const val topScrollDialogs = 202
    const val topScrollProfile = 203
    const val ideaPromoCardsSeenStatusNotify = 91
    const val phoneConnected = 110
    const val instagramCardCreatedOrUpdated = 8000
    const val instagramConnectionErrorAnotherAccount = 8001
    const val instagramConnectionErrorEmptyAccount = 8002
    const val instagramConnectionErrorUnknown = 8003
    const val hideTabAnimation = 46
    const val videoEngineResized = 9215
    const val hyperBlasterAvailableNotify = 83

}
