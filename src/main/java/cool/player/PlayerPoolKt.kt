/*
 * Sets the default player cap; a full pool reuses idle players or returns null.
 */
package cool.player

internal const val DEFAULT_MAX_PLAYERS_COUNT = 4
