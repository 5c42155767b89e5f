/*
 * Reads the viewer count of loaded stream data from its viewersAmount field.
 */
package cool.blaster.ui.stream.base

import androidx.arch.core.util.Function

import cool.blaster.api.data.stream.StreamData

class ViewersCountMapper : Function<StreamData, Int> {

    override fun apply(value: StreamData): Int = value.viewersAmount
}
