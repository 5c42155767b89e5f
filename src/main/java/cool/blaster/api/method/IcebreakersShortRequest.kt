/*
 * GET request for icebreaker/short, parsed into IcebreakersResponse.
 */
package cool.blaster.api.method

import cool.blaster.api.data.IcebreakersResponse

class IcebreakersShortRequest : Method<IcebreakersResponse>("icebreaker/short", "GET")
