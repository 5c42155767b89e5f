/*
 * Defines the in-app notifications as a closed set of cases that share optional action, title,
 * body and picture fields. A balance change works out its amount in coins, or in stars when the
 * coins did not change. Among the cases here, only a stream start fills in its own title, body and
 * picture.
 */
package cool.blaster.domain.entity

import cool.blaster.api.data.Amount
import cool.blaster.api.data.UserBalance
import cool.blaster.api.data.stream.StreamData

sealed class InAppNotification(
    open val action: String? = null,
    open val title: String? = null,
    open val body: String? = null,
    open val pictureUrl: String? = null
) {
    data class BalanceUpdated(
        private val oldBalance: UserBalance,
        private val newBalance: UserBalance
    ) : InAppNotification(action = "store") {

        /**
         * New minus old of the chosen currency. For example, if coins go from 10 to 15, both sides
         * use coins; if coins are equal, both use stars.
         */
        val eventAmount = getChangedAmount(newBalance)
            .minus(getChangedAmount(oldBalance))

        val newBalanceChangedAmount = getChangedAmount(newBalance)

        // Uses coins if they changed between the two balances, otherwise stars.
        private fun getChangedAmount(balance: UserBalance): Amount =
            if (oldBalance.coin != newBalance.coin) {
                balance.coin
            } else {
                balance.star
            }
    }

    data class Error(val throwable: Throwable? = null) : InAppNotification()

    data class StreamConnectionWarning(val timeoutMillis: Long) : InAppNotification()

    data class StreamStart(
        val stream: StreamData,
        override val title: String,
        override val body: String,
        override val pictureUrl: String
    ) : InAppNotification()

    object StreamUserMute : InAppNotification()

    object StreamShareSuccess : InAppNotification()
}
