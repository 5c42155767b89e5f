/*
 * Fetches the app configuration from the network API in a flow run on the IO dispatcher. It stores
 * the result in a storage-backed property and rebuilds the emoji index pairs from its available
 * stream likes, then emits it. It also decides from the current account's roles whether camera
 * switching is allowed.
 */
package cool.blaster.app

import cool.blaster.api.NetworkModule
import cool.blaster.api.data.ConfigResponse
import cool.blaster.data.storage.StorageModule
import cool.blaster.data.storage.storageProperty
import cool.blaster.ui.stream.base.likes.LikesCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object ConfigManager {

    private val api = NetworkModule.blasterApi
    private val configStorage by lazy { StorageModule.configStorage }
    private val accountManager = AccountManager

    var config: ConfigResponse by storageProperty(configStorage, ConfigResponse())
        private set

    val foundEmojis = ArrayList<Pair<Int, Int>>()

    fun loadConfig(): Flow<ConfigResponse> {
        // Nothing is fetched until the flow is collected, and each collection overwrites config
        // and rebuilds foundEmojis.
        return flow {
            config = api.config()
            foundEmojis.apply {
                clear()
                addAll(LikesCache.findEmotionsIndexes(config.availableStreamLikes))
            }
            emit(config)
        }.flowOn(Dispatchers.IO)
    }

    fun isCameraSwitchEnabled(): Boolean {
        with(accountManager) {
            // Curators pass even when not authorized; every other listed role also needs
            // isAuthorized().
            val isAllowedRole = isAuthorized() &&
                    (isModerator || isBlockStreams || isSupervisor || isExaminator || isBroadcaster)
            return isAllowedRole || isCurator
        }
    }
}
