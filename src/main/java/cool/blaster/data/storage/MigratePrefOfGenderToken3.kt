/*
 * Captures the nullable Gender type as a Gson TypeToken.
 */
package cool.blaster.data.storage

import com.google.gson.reflect.TypeToken

import cool.blaster.api.data.Gender

private class MigratePrefOfGenderToken3 : TypeToken<Gender?>()
