/*
 * Gson model that ties a stream id to the UserBalance object found under the balances key.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName

import cool.blaster.api.data.UserBalance

data class StreamBalanceData(
    @SerializedName("stream_id")
    val streamId: Long,
    @SerializedName("balances")
    val balance: UserBalance
)
