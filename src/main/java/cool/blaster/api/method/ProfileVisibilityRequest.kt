/*
 * Sends a PUT to user/profile that sets is_paused, and parses the reply as UserData.
 */
package cool.blaster.api.method

import cool.blaster.api.data.UserData

class ProfileVisibilityRequest(isPaused: Boolean) : Method<UserData>("user/profile", HttpMethod.PUT) {
    init {
        setJSON("{\"is_paused\":$isPaused}")
    }
}
