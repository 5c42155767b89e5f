/*
 * Sends a POST to user/link_account with a JSON body made from the LinkAccountRequestData passed
 * to setParam, and expects no typed result.
 */
package cool.blaster.api.method

import cool.blaster.api.data.LinkAccountRequestData
import cool.blaster.util.toJson

class LinkSocialNetworkRequest : Method<Nothing>("user/link_account", HttpMethod.POST) {

    fun setParam(linkAccountRequestData: LinkAccountRequestData) {
        setJSON(linkAccountRequestData.toJson())
    }
}
