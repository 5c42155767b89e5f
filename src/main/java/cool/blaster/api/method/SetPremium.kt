/*
 * POSTs an empty JSON object to the premium endpoint and reads a PremiumResponse back.
 */
package cool.blaster.api.method

import cool.blaster.api.data.PremiumResponse

class SetPremium : Method<PremiumResponse>("user/premium", "POST") {
    init {
        setJSON("{}")
    }
}
