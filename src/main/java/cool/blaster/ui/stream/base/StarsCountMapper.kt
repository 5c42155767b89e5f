/*
 * Gives the star count of loaded stream data, or 0 when the balance or its star entry is null.
 */
package cool.blaster.ui.stream.base

import androidx.arch.core.util.Function

import cool.blaster.api.data.stream.StreamData

class StarsCountMapper : Function<StreamData, Int> {

    override fun apply(value: StreamData): Int {
        return value.balance?.star?.value ?: 0
    }
}
