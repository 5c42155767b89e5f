/*
 * Declares a GET on the dialog with one user, chosen by id, with no parameters or body.
 */
package cool.blaster.api.method

class SeenDialog(val userId: Long) : Method<Any>("dialog/with_user/$userId", "GET")
