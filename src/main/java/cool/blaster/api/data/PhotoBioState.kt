package cool.blaster.api.data

/**
 * The photo-bio tab of card creation: its text, picked image and background colour index. Saved
 * with the other tab states as JSON.
 */
class PhotoBioState(
        var text: String? = null,
        var imageUri: String? = null,
        var color: Int = 1
)
