/*
 * A GET on user/profile/instagram whose reply is read as a String, so a text/html body comes back
 * as text.
 */
package cool.blaster.api.method

class ProfileInstagramOAuthRequest : Method<String>("user/profile/instagram", HttpMethod.GET)
