/*
 * Treats a combo gift as expired only when strictly more than 3000 ms passed since its last gift;
 * exactly 3000 is not expired.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamNewGiftInfo

internal fun StreamsManager.isComboGiftExpired(existGiftInfo: StreamNewGiftInfo): Boolean =
    System.currentTimeMillis() - existGiftInfo.lastGiftTime > 3000
