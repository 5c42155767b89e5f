/*
 * POSTs a quality rating of -100 for another user's card, together with a reason id.
 */
package cool.blaster.api.method

class SetCardQualityRequest(targetUserId: Long, cardId: Long, reasonId: Int) : Method<Any>("feed/set_quality", "POST") {
    /**
     * The two ids are sent as JSON strings, while reason_id is sent as a bare number.
     */
    init { setJSON("""{"target_user_id": "$targetUserId","card_id": "$cardId","quality": -100,"reason_id": $reasonId}""") }
}
