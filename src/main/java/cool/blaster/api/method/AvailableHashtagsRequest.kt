/*
 * GET request to the tag endpoint, parsed into AvailableHashtagsResponse.
 */
package cool.blaster.api.method

import cool.blaster.api.data.AvailableHashtagsResponse

class AvailableHashtagsRequest : Method<AvailableHashtagsResponse>("tag", "GET")
