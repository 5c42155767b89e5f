package cool.blaster.api.method

/**
 * POST with no params; only the id in the path identifies the target.
 */
class SilentBanRequest(id: Long) : Method<Any>("feed/silent_ban/${id}", "POST")
