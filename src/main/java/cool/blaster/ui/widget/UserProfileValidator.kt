/*
 * Validates profile input: a name needs at least two characters after trimming, and TimeUtil must
 * compute an age of at least 18.
 */
package cool.blaster.ui.widget

import cool.blaster.util.TimeUtil

import java.util.Calendar

object UserProfileValidator {

    fun isNameCorrect(name: String): Boolean {
        return name.trim().length >= 2
    }

    fun isAgeCorrect(calendar: Calendar): Boolean {
        return TimeUtil.calculateAge(calendar) >= 18
    }
}
