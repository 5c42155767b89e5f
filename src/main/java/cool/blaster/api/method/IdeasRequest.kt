/*
 * GET request to the idea endpoint, parsed into IdeasResponse.
 */
package cool.blaster.api.method

import cool.blaster.api.data.IdeasResponse

class IdeasRequest : Method<IdeasResponse>("idea", "GET")
