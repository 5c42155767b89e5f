/*
 * Video card state with the microphone on, no music, and slideshowId defaulting to -1.
 */
package cool.blaster.api.data

class SlideshowCreateCardState(var slideshowId: Long = -1): VideoCreateCardState(microphoneEnabled = true, music = null)
