/*
 * Declares the default page size for track requests, 50, which SongsRequest.updateOffsetAndLimit
 * uses.
 */
@file:JvmName("SongsRequestKt")

package cool.blaster.api.method

const val DEFAULT_SONGS_LIMIT = 50
