/*
 * Serves interview questions as string resource ids, drawn in order from four tiers of growing
 * difficulty, each tier in its own random order that survives restarts. Each tier list is built
 * once when the object initialises, and some entries depend on the user's gender at that moment.
 * Each shuffled order is a permutation of its list's indices, created on first use and stored as
 * JSON in preferences. A single persisted counter walks across all four tiers back to back, and
 * getNextInterviewQuestion maps it to a tier and an offset, wrapping to the first tier at the end.
 * ideas, getIdeaById and getIdeaId translate between resource ids and numeric ids through one flat
 * array.
 */
package cool.blaster.app

import com.google.gson.reflect.TypeToken
import cool.blaster.data.DataModule
import cool.blaster.util.getIntPref
import cool.blaster.util.getStringPref
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.putIntPref
import cool.blaster.util.putStringPref
import cool.blaster.util.removePref
import cool.blaster.util.toJson

/**
 * Singleton, so the tier lists, the lazily loaded orders and the counter are shared by every
 * caller in the process.
 */
object IdeasController {

    /**
     * Preference keys for the four stored orders; the catch block in getNextInterviewQuestion
     * clears all of them together.
     */
    private const val SHUFFLED_EASY_INTERVIEW_IDEAS_POSITIONS = "shuffledInterviewEasyIdeasPositions"
    private const val SHUFFLED_NORMAL_INTERVIEW_IDEAS_POSITIONS = "shuffledInterviewNormalIdeasPositions"
    private const val SHUFFLED_ADVANCED_INTERVIEW_IDEAS_POSITIONS = "shuffledInterviewAdvancedIdeasPositions"
    private const val SHUFFLED_HARD_INTERVIEW_IDEAS_POSITIONS = "shuffledInterviewHardIdeasPositions"
    /**
     * Preference key for the global counter: the count of questions already served across all
     * tiers, not an index into one list.
     */
    private const val CURRENT_INTERVIEW_IDEA_POSITION = "currentInterviewIdeaPosition"

    /**
     * Easy tier: 16 shared entries plus one gendered entry, 17 in all, read at object init, so
     * later changes to the user's gender are not reflected.
     */
    val interviewIdeasEasy = arrayListOf<Int>().apply {
        add(R.string.questions_0_0)
        add(R.string.questions_0_1)
        add(R.string.questions_0_2)
        add(R.string.questions_0_3)
        add(R.string.questions_0_4)
        add(R.string.questions_0_5)
        add(R.string.questions_0_6)
        add(R.string.questions_0_7)
        add(R.string.questions_0_8)
        add(R.string.questions_0_9)
        add(R.string.questions_0_10)
        add(R.string.questions_0_11)
        add(R.string.questions_0_12)
        add(R.string.questions_0_13)
        add(R.string.questions_0_14)
        add(R.string.questions_0_15)
        // The gendered entry goes last, so indices 0 to 15 mean the same question for either
        // gender.
        if (AccountManager.user.isMale()) {
            add(R.string.questions_0_male_0)
        } else {
            add(R.string.questions_0_female_0)
        }
    }

    /**
     * Lazy, so preferences are read only once per process; later pref changes or removals are not
     * seen until a new process.
     */
    val shuffledInterviewEasyIdeasPositions: List<Int> by lazy {
        val shuffledInterviewEasyIdeasPositionsString =
            getStringPref(SHUFFLED_EASY_INTERVIEW_IDEAS_POSITIONS, "")!!

        // An empty string means no order was saved yet, so a new one is generated and persisted
        // before it is returned.
        if (shuffledInterviewEasyIdeasPositionsString.isEmpty()) {
            // A permutation of 0 until size; for 17 easy entries this is the numbers 0 to 16 in
            // random order.
            val positions = interviewIdeasEasy.indices.toList().shuffled()
            putStringPref(SHUFFLED_EASY_INTERVIEW_IDEAS_POSITIONS, positions.toJson())
            return@lazy positions
        } else {
            // The saved JSON is parsed back into a list; a null result becomes an empty list, and
            // indexing it then throws into the catch in getNextInterviewQuestion.
            return@lazy DataModule.jsonSerializer.fromJson<List<Int>>(
                shuffledInterviewEasyIdeasPositionsString,
                object : TypeToken<List<Int>>() {}.type,
            ) ?: listOf()
        }
    }

    /**
     * Normal tier: 24 shared entries plus 6 gendered ones, 30 in all for either gender.
     */
    val interviewIdeasNormal = arrayListOf<Int>().apply {
        add(R.string.questions_1_0)
        add(R.string.questions_1_1)
        add(R.string.questions_1_2)
        add(R.string.questions_1_3)
        add(R.string.questions_1_4)
        add(R.string.questions_1_5)
        add(R.string.questions_1_6)
        add(R.string.questions_1_7)
        add(R.string.questions_1_8)
        add(R.string.questions_1_9)
        add(R.string.questions_1_10)
        add(R.string.questions_1_11)
        add(R.string.questions_1_12)
        add(R.string.questions_1_13)
        add(R.string.questions_1_14)
        add(R.string.questions_1_15)
        add(R.string.questions_1_16)
        add(R.string.questions_1_17)
        add(R.string.questions_1_18)
        add(R.string.questions_1_19)
        add(R.string.questions_1_20)
        add(R.string.questions_1_21)
        add(R.string.questions_1_22)
        add(R.string.questions_1_23)
        if (AccountManager.user.isMale()) {
            add(R.string.questions_1_male_0)
            add(R.string.questions_1_male_1)
            add(R.string.questions_1_male_2)
            add(R.string.questions_1_male_3)
            add(R.string.questions_1_male_4)
            add(R.string.questions_1_male_5)
        } else {
            add(R.string.questions_1_female_0)
            add(R.string.questions_1_female_1)
            add(R.string.questions_1_female_2)
            add(R.string.questions_1_female_3)
            add(R.string.questions_1_female_4)
            add(R.string.questions_1_female_5)
        }
    }

    /**
     * Same load-or-create scheme as the easy order, under its own key and sized to the normal
     * list.
     */
    val shuffledInterviewNormalIdeasPositions: List<Int> by lazy {
        val shuffledInterviewNormalIdeasPositionsString =
            getStringPref(SHUFFLED_NORMAL_INTERVIEW_IDEAS_POSITIONS, "")!!

        if (shuffledInterviewNormalIdeasPositionsString.isEmpty()) {
            val positions = interviewIdeasNormal.indices.toList().shuffled()
            putStringPref(SHUFFLED_NORMAL_INTERVIEW_IDEAS_POSITIONS, positions.toJson())
            return@lazy positions
        } else {
            return@lazy DataModule.jsonSerializer.fromJson<List<Int>>(
                shuffledInterviewNormalIdeasPositionsString,
                object : TypeToken<List<Int>>() {}.type,
            ) ?: listOf()
        }
    }

    /**
     * Advanced tier: 28 shared entries plus 1 male or 2 female, so 29 or 30 entries depending on
     * gender.
     */
    val interviewIdeasAdvanced = arrayListOf<Int>().apply {
        add(R.string.questions_2_0)
        add(R.string.questions_2_1)
        add(R.string.questions_2_2)
        add(R.string.questions_2_3)
        add(R.string.questions_2_4)
        add(R.string.questions_2_5)
        add(R.string.questions_2_6)
        add(R.string.questions_2_7)
        add(R.string.questions_2_8)
        add(R.string.questions_2_9)
        add(R.string.questions_2_10)
        add(R.string.questions_2_11)
        add(R.string.questions_2_12)
        add(R.string.questions_2_13)
        add(R.string.questions_2_14)
        add(R.string.questions_2_15)
        add(R.string.questions_2_16)
        add(R.string.questions_2_17)
        add(R.string.questions_2_18)
        add(R.string.questions_2_19)
        add(R.string.questions_2_20)
        add(R.string.questions_2_21)
        add(R.string.questions_2_22)
        add(R.string.questions_2_23)
        add(R.string.questions_2_24)
        add(R.string.questions_2_25)
        add(R.string.questions_2_26)
        add(R.string.questions_2_27)
        // The only tier whose size differs by gender, which shifts where the hard tier starts in
        // the global counter.
        if (AccountManager.user.isMale()) {
            add(R.string.questions_2_male_0)
        } else {
            add(R.string.questions_2_female_0)
            add(R.string.questions_2_female_1)
        }
    }

    /**
     * Same load-or-create scheme, sized to the advanced list as built for the current gender.
     */
    val shuffledInterviewAdvancedIdeasPositions: List<Int> by lazy {
        val shuffledInterviewAdvancedIdeasPositionsString =
            getStringPref(SHUFFLED_ADVANCED_INTERVIEW_IDEAS_POSITIONS, "")!!

        if (shuffledInterviewAdvancedIdeasPositionsString.isEmpty()) {
            val positions = interviewIdeasAdvanced.indices.toList().shuffled()
            putStringPref(SHUFFLED_ADVANCED_INTERVIEW_IDEAS_POSITIONS, positions.toJson())
            return@lazy positions
        } else {
            return@lazy DataModule.jsonSerializer.fromJson<List<Int>>(
                shuffledInterviewAdvancedIdeasPositionsString,
                object : TypeToken<List<Int>>() {}.type,
            ) ?: listOf()
        }
    }

    /**
     * Hard tier: 26 entries with no gendered variants.
     */
    val interviewIdeasHard = arrayListOf<Int>().apply {
        add(R.string.questions_3_0)
        add(R.string.questions_3_1)
        add(R.string.questions_3_2)
        add(R.string.questions_3_3)
        add(R.string.questions_3_4)
        add(R.string.questions_3_5)
        add(R.string.questions_3_6)
        add(R.string.questions_3_7)
        add(R.string.questions_3_8)
        add(R.string.questions_3_9)
        add(R.string.questions_3_10)
        add(R.string.questions_3_11)
        add(R.string.questions_3_12)
        add(R.string.questions_3_13)
        add(R.string.questions_3_14)
        add(R.string.questions_3_15)
        add(R.string.questions_3_16)
        add(R.string.questions_3_17)
        add(R.string.questions_3_18)
        add(R.string.questions_3_19)
        add(R.string.questions_3_20)
        add(R.string.questions_3_21)
        add(R.string.questions_3_22)
        add(R.string.questions_3_23)
        add(R.string.questions_3_24)
        add(R.string.questions_3_25)
    }

    /**
     * Same load-or-create scheme for the hard tier.
     */
    val shuffledInterviewHardIdeasPositions: List<Int> by lazy {
        val shuffledInterviewHardIdeasPositionsString =
            getStringPref(SHUFFLED_HARD_INTERVIEW_IDEAS_POSITIONS, "")!!

        if (shuffledInterviewHardIdeasPositionsString.isEmpty()) {
            val positions = interviewIdeasHard.indices.toList().shuffled()
            putStringPref(SHUFFLED_HARD_INTERVIEW_IDEAS_POSITIONS, positions.toJson())
            return@lazy positions
        } else {
            return@lazy DataModule.jsonSerializer.fromJson<List<Int>>(
                shuffledInterviewHardIdeasPositionsString,
                object : TypeToken<List<Int>>() {}.type,
            ) ?: listOf()
        }
    }

    /**
     * Flat list of all 111 question resources across every tier and both genders; the numeric ids
     * in getIdeaById and getIdeaId are based on positions in this array.
     */
    val ideas = intArrayOf(
        R.string.questions_0_0,
        R.string.questions_0_1,
        R.string.questions_0_2,
        R.string.questions_0_3,
        R.string.questions_0_4,
        R.string.questions_0_5,
        R.string.questions_0_6,
        R.string.questions_0_7,
        R.string.questions_0_8,
        R.string.questions_0_9,
        R.string.questions_0_10,
        R.string.questions_0_11,
        R.string.questions_0_12,
        R.string.questions_0_13,
        R.string.questions_0_14,
        R.string.questions_0_15,
        R.string.questions_0_female_0,
        R.string.questions_0_male_0,
        R.string.questions_1_0,
        R.string.questions_1_1,
        R.string.questions_1_2,
        R.string.questions_1_3,
        R.string.questions_1_4,
        R.string.questions_1_5,
        R.string.questions_1_6,
        R.string.questions_1_7,
        R.string.questions_1_8,
        R.string.questions_1_9,
        R.string.questions_1_10,
        R.string.questions_1_11,
        R.string.questions_1_12,
        R.string.questions_1_13,
        R.string.questions_1_14,
        R.string.questions_1_15,
        R.string.questions_1_16,
        R.string.questions_1_17,
        R.string.questions_1_18,
        R.string.questions_1_19,
        R.string.questions_1_20,
        R.string.questions_1_21,
        R.string.questions_1_22,
        R.string.questions_1_23,
        R.string.questions_1_female_0,
        R.string.questions_1_female_1,
        R.string.questions_1_female_2,
        R.string.questions_1_female_3,
        R.string.questions_1_female_4,
        R.string.questions_1_female_5,
        R.string.questions_1_male_0,
        R.string.questions_1_male_1,
        R.string.questions_1_male_2,
        R.string.questions_1_male_3,
        R.string.questions_1_male_4,
        R.string.questions_1_male_5,
        R.string.questions_2_0,
        R.string.questions_2_1,
        R.string.questions_2_2,
        R.string.questions_2_3,
        R.string.questions_2_4,
        R.string.questions_2_5,
        R.string.questions_2_6,
        R.string.questions_2_7,
        R.string.questions_2_8,
        R.string.questions_2_9,
        R.string.questions_2_10,
        R.string.questions_2_11,
        R.string.questions_2_12,
        R.string.questions_2_13,
        R.string.questions_2_14,
        R.string.questions_2_15,
        R.string.questions_2_16,
        R.string.questions_2_17,
        R.string.questions_2_18,
        R.string.questions_2_19,
        R.string.questions_2_20,
        R.string.questions_2_21,
        R.string.questions_2_22,
        R.string.questions_2_23,
        R.string.questions_2_24,
        R.string.questions_2_25,
        R.string.questions_2_26,
        R.string.questions_2_27,
        R.string.questions_2_female_0,
        R.string.questions_2_female_1,
        R.string.questions_2_male_0,
        R.string.questions_3_0,
        R.string.questions_3_1,
        R.string.questions_3_2,
        R.string.questions_3_3,
        R.string.questions_3_4,
        R.string.questions_3_5,
        R.string.questions_3_6,
        R.string.questions_3_7,
        R.string.questions_3_8,
        R.string.questions_3_9,
        R.string.questions_3_10,
        R.string.questions_3_11,
        R.string.questions_3_12,
        R.string.questions_3_13,
        R.string.questions_3_14,
        R.string.questions_3_15,
        R.string.questions_3_16,
        R.string.questions_3_17,
        R.string.questions_3_18,
        R.string.questions_3_19,
        R.string.questions_3_20,
        R.string.questions_3_21,
        R.string.questions_3_22,
        R.string.questions_3_23,
        R.string.questions_3_24,
        R.string.questions_3_25
    )

    /**
     * Loaded from preferences once at init and afterwards kept in memory and written back as it
     * advances.
     */
    var currentInterviewIdeaPosition = getIntPref(CURRENT_INTERVIEW_IDEA_POSITION)

    /**
     * Cache behind currentInterviewQuestion; 0 means no question has been picked yet, since 0 is
     * never a valid Android resource id.
     */
    var _currentInterviewQuestion = 0

    /**
     * Picks a question on first read and returns the same one after that until
     * _currentInterviewQuestion is reset to 0.
     */
    val currentInterviewQuestion: Int
        get() {
            if (_currentInterviewQuestion == 0) {
                _currentInterviewQuestion = getNextInterviewQuestion()
            }
            return _currentInterviewQuestion
        }

    /**
     * Advances the counter and returns the question at its old value; with tier sizes 17, 30, 29
     * and 26 for a male user, counter 0 to 16 is easy, 17 to 46 normal, 47 to 75 advanced and 76
     * to 101 hard.
     */
    fun getNextInterviewQuestion(): Int {
        return try {
            // Each branch tests the counter against cumulative tier sizes, so ranges move if any
            // tier list changes length.
            when (currentInterviewIdeaPosition) {
                in interviewIdeasEasy.indices -> {
                    logd(message = "Interview idea easy")
                    // Pre-increment stores the new count before the lookup, so the lookup below
                    // subtracts 1 to get back the old position.
                    putIntPref(CURRENT_INTERVIEW_IDEA_POSITION, ++currentInterviewIdeaPosition)

                    // Example: counter 3 becomes 4 and the result is
                    // interviewIdeasEasy[shuffledEasy[3]].
                    interviewIdeasEasy[shuffledInterviewEasyIdeasPositions[currentInterviewIdeaPosition - 1]]
                }

                in interviewIdeasEasy.size until (interviewIdeasEasy.size + interviewIdeasNormal.size) -> {
                    logd(message = "Interview idea normal")
                    putIntPref(CURRENT_INTERVIEW_IDEA_POSITION, ++currentInterviewIdeaPosition)

                    // Subtracting the easy size gives the offset inside this tier; counter 17
                    // becomes 18, and 18 - 1 - 17 = 0 picks the first normal question in shuffled
                    // order.
                    interviewIdeasNormal[shuffledInterviewNormalIdeasPositions[currentInterviewIdeaPosition - 1 - interviewIdeasEasy.size]]
                }

                in (interviewIdeasEasy.size + interviewIdeasNormal.size) until (interviewIdeasEasy.size + interviewIdeasNormal.size + interviewIdeasAdvanced.size) -> {
                    logd(message = "Interview idea advanced")
                    putIntPref(CURRENT_INTERVIEW_IDEA_POSITION, ++currentInterviewIdeaPosition)

                    // Offset is the old counter minus the easy and normal sizes; counter 47 gives
                    // offset 0.
                    interviewIdeasAdvanced[shuffledInterviewAdvancedIdeasPositions[currentInterviewIdeaPosition - 1 - interviewIdeasEasy.size - interviewIdeasNormal.size]]
                }

                in (interviewIdeasEasy.size + interviewIdeasNormal.size + interviewIdeasAdvanced.size) until (interviewIdeasEasy.size + interviewIdeasNormal.size + interviewIdeasAdvanced.size + interviewIdeasHard.size) -> {
                    logd(message = "Interview idea hard")
                    putIntPref(CURRENT_INTERVIEW_IDEA_POSITION, ++currentInterviewIdeaPosition)

                    // Offset removes all three earlier tiers; for a male user, counter 76 gives
                    // offset 76 - 17 - 30 - 29 = 0.
                    interviewIdeasHard[shuffledInterviewHardIdeasPositions[currentInterviewIdeaPosition - 1 - interviewIdeasEasy.size - interviewIdeasNormal.size - interviewIdeasAdvanced.size]]
                }

                else -> {
                    logd(message = "Interview idea reset")
                    // Past the end of all tiers the walk starts again from the first easy
                    // question; the stored orders are kept, so the questions come round in the
                    // same order.
                    currentInterviewIdeaPosition = 0
                    removePref(CURRENT_INTERVIEW_IDEA_POSITION)

                    // Post-increment returns the first shuffled easy entry and leaves the
                    // in-memory counter at 1, while the preference key has just been removed.
                    interviewIdeasEasy[shuffledInterviewEasyIdeasPositions[currentInterviewIdeaPosition++]]
                }
            }
        } catch (ex: Exception) {
            loge(msg = "Error on get Interview Idea", ex)

            // Any failure above, such as an index out of range, a bad stored order or a JSON
            // error, lands here and restarts from the first question.
            currentInterviewIdeaPosition = 0

            // Clears the counter and all four stored orders; the lazy orders already loaded in
            // this process stay cached, so only a later process creates new ones.
            removePref(CURRENT_INTERVIEW_IDEA_POSITION, true)
            removePref(SHUFFLED_EASY_INTERVIEW_IDEAS_POSITIONS, true)
            removePref(SHUFFLED_NORMAL_INTERVIEW_IDEAS_POSITIONS, true)
            removePref(SHUFFLED_ADVANCED_INTERVIEW_IDEAS_POSITIONS, true)
            removePref(SHUFFLED_HARD_INTERVIEW_IDEAS_POSITIONS, true)

            // Uses the cached easy order; if that order itself caused the exception, this line
            // throws again, out of the method.
            interviewIdeasEasy[shuffledInterviewEasyIdeasPositions[currentInterviewIdeaPosition++]]
        }
    }

    // Idea ids are offset by 23 from the indexes in ideas
    fun getIdeaById(id: Int): Int {
        // Example: id 25 gives 25 - 1 - 23 = 1, so ideas[1] is returned.
        var safeId = id - 1 - 23
        if (safeId < 0) {
            // For small ids the offset is dropped back to id - 1; id 10 gives -14, then 9, so
            // ideas[9] is returned.
            safeId += 23
        }
        // Throws ArrayIndexOutOfBounds for ids below 1 or above 134, since ideas has 111 entries.
        return ideas[safeId]
    }

    fun getIdeaId(id: Int): Int {
        // indexOf gives the first match or -1; ideas[0] maps to 24, and a resource not in ideas
        // maps to 23.
        return ideas.indexOf(id) + 1 + 23
    }
}
