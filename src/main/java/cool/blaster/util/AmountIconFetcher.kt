/*
 * Picks an amount's icon: the coin drawable for Amount.Coin and the 13dp star drawable for any
 * other Amount.
 */
package cool.blaster.util

import android.content.Context
import android.graphics.drawable.Drawable

import cool.blaster.R
import cool.blaster.api.data.Amount

object AmountIconFetcher {

    fun fetch(context: Context, amount: Amount): Drawable {

        return if (amount is Amount.Coin) {

            context.drawable(R.drawable.ic_coin)

        } else {

            context.drawable(R.drawable.ic_star_13dp)

        }

    }

}
