/*
 * GET request for feed/recomendation, parsed into ResponseUsers.
 */
package cool.blaster.api.method

import cool.blaster.api.data.ResponseUsers

class FeedRequest : Method<ResponseUsers>("feed/recomendation", "GET")
