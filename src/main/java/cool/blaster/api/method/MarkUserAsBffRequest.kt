/*
 * Issues a PUT to user/moderator_edit with the given user id and feed_type 2.
 */
package cool.blaster.api.method

class MarkUserAsBffRequest(userId: Long) : Method<Nothing>("user/moderator_edit", HttpMethod.PUT) {

    init {
        setJSON("{\"user_id\": $userId, \"feed_type\": 2}")
    }
}
