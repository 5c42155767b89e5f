/*
 * GET request for icebreaker/long, parsed into IcebreakersResponse.
 */
package cool.blaster.api.method

import cool.blaster.api.data.IcebreakersResponse

class IcebreakersLongRequest : Method<IcebreakersResponse>("icebreaker/long", "GET")
