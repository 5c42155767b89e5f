/*
 * Lifecycle calls for an item that plays media.
 */
package cool.player

public interface PlayableHolder {
    public fun init()
    public fun play()
    public fun pause()
    public fun release()
}
