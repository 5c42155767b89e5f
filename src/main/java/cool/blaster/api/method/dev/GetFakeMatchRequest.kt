/*
 * Debug request that POSTs an empty JSON body to user/profile/fake_match, with by_socket and delay
 * (default 5000) params.
 */
package cool.blaster.api.method.dev

import cool.blaster.api.method.Method

/**
 * Debug
 */
class GetFakeMatchRequest(
        bySocket: Boolean,
        delay: Int = 5000
) : Method<Unit>(
        "user/profile/fake_match", "POST",
) {

    init {
        setParam("by_socket", bySocket)
        setParam("delay", delay)
        setJSON("{}")
    }
}
