/*
 * Captures a nullable Set of Gender as a Gson TypeToken.
 */
package cool.blaster.data.storage

import com.google.gson.reflect.TypeToken

import cool.blaster.api.data.Gender

private class MigratePrefOfSetToken2 : TypeToken<Set<Gender>?>()
