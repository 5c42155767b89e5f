package cool.blaster.api.method

/**
 * POST with no params; only the id in the path identifies the target. The body is an empty JSON
 * object, as OkHttp sends no POST without a body.
 */
class SilentBanRequest(id: Long) : Method<Any>("feed/silent_ban/${id}", "POST") {

    init {
        setJSON("{}")
    }
}
