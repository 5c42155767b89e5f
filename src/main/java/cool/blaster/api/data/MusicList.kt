/*
 * Named list type for deserializing an array of Music entries.
 */
package cool.blaster.api.data

class MusicList : ArrayList<Music>()
