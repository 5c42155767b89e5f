/*
 * Supplies NetworkModule's Blaster API through a no-argument function, read on each call.
 */
package cool.blaster.app

import cool.blaster.api.BlasterApi
import cool.blaster.api.NetworkModule

object BlasterApiGetter : () -> BlasterApi {
    override fun invoke() = NetworkModule.blasterApi
}
