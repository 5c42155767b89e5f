package cool.blaster.ui.stream.base.likes

/**
 * Caps how many emoji can be in play at once.
 */
private const val MAX_EMOJI_COUNT = 10000
    
private const val START_ALPHA = 255
private const val END_ALPHA = 0
    
private const val START_FIRST_SCALE = .0f
private const val START_SECOND_SCALE = 1f
private const val END_SECOND_SCALE = .2f
    
/**
 * Progress thresholds are fractions of one emoji's animation, within 0..1.
 */
private const val START_ALPHA_PROGRESS = .3f
private const val END_SECOND_SCALE_PROGRESS = 1f
private const val START_SECOND_SCALE_PROGRESS = .055f
private const val END_ALPHA_PROGRESS = .7f
private const val END_FIRST_SCALE_PROGRESS = .055f
    
private val START_ROTATION = -35f
private val END_ROTATION = 35f

private const val TICK = 16L
