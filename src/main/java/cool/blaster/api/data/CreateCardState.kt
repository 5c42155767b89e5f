package cool.blaster.api.data

import cool.blaster.app.MusicController

/**
 * The default interviewState reads getMelodiesList()!![0], so using the defaults throws if that list is
 * null or empty.
 */
class CreateCardState(
        val interviewState: VideoCreateCardState = VideoCreateCardState(true, MusicController.getMelodiesList()!![0]),
        val multiState: VideoCreateCardState = VideoCreateCardState(true, null),
        val liveState: VideoCreateCardState = VideoCreateCardState(true, null),
        val photoBioState: PhotoBioState = PhotoBioState()
)
