/*
 * Wraps the balance object found under the JSON key "balances".
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

class UserBalanceResponse(
    @SerializedName("balances")
    val balance: UserBalance
)
