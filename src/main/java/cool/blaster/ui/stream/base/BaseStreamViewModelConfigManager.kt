/*
 * Returns the ConfigManager object from a no-argument function object.
 */
package cool.blaster.ui.stream.base

import cool.blaster.app.ConfigManager

internal object BaseStreamViewModelConfigManager : () -> ConfigManager {
  override fun invoke(): ConfigManager = ConfigManager
}
