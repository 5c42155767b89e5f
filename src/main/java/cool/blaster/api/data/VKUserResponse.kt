/*
 * Returns the first user of the response with its email replaced by the caller's value, even null,
 * or null when the array is empty.
 */
package cool.blaster.api.data

open class VKUserResponse(
        val response: Array<VKUser>
) {

    fun getUser(email: String?): VKUser? {
        if (response.isEmpty()) {
            return null
        }
        val user = response[0]
        user.email = email
        return user
    }
}
