/*
 * Captures the nullable Any type as a Gson TypeToken.
 */
package cool.blaster.data.storage

import com.google.gson.reflect.TypeToken

private class MigratePrefOfRawToken6 : TypeToken<Any?>()
