/*
 * Wraps an existing profile edit layout and ties its name field and a birth-date picker to shared
 * state. The constructor can re-anchor the name input below another view. It trims the name and
 * hides the keyboard when the field loses focus or its editor action fires, and it clears the age
 * text. A date chosen in the picker goes into calendar, which isAgeCorrect checks, and as a
 * formatted string into profileState, whose "name" entry isNameCorrect reads.
 */
package cool.blaster.ui.widget

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import cool.blaster.R
import cool.blaster.util.activity
import cool.blaster.util.hideKeyboard

import java.util.Calendar

import kotlinx.android.extensions.LayoutContainer

class ProfileEditViewController(
    private val context: Context,
    override val containerView: View?,
    val anchorTop: Int = 0,
    private val profileChangedListener: ProfileEditViewController.OnProfileChangedListener? = null
) : LayoutContainer, View.OnClickListener {

    companion object {
        /**
         * Subtracted from the current time in showCalendar to give the latest date the picker
         * accepts.
         */
        const val YEARS_AGO_13 = 410227200000L
    }

    private val calendar = Calendar.getInstance()

    val profileState = HashMap<String, String>(3)

    interface OnProfileChangedListener {
        fun onStateUpdated(nameState: Boolean, ageState: Boolean)
    }

    init {
        // Zero keeps the layout's own constraints; any other value is used as a view id, and
        // containerView must then be a ConstraintLayout or the cast throws.
        if (anchorTop != 0) {
            ConstraintSet().apply {
                clone(containerView as ConstraintLayout)
                connect(R.id.nameInput, ConstraintSet.TOP, anchorTop, ConstraintSet.BOTTOM)
                applyTo(containerView)
            }
        }

        containerView!!.findViewById<EditText>(cool.blaster.app.R.id.nameText).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    containerView!!.findViewById<EditText>(cool.blaster.app.R.id.nameText).text.toString().let {
                        containerView!!.findViewById<EditText>(cool.blaster.app.R.id.nameText).setText(it.trim())
                    }
                    activity(context)?.let(::hideKeyboard)
                }
            }
        })

        containerView!!.findViewById<EditText>(cool.blaster.app.R.id.nameText).setOnEditorActionListener { _, _, _ ->
            activity(context)?.let(::hideKeyboard)
            // Returning true consumes the editor action, so the field only hides the keyboard.
            true
        }
        containerView!!.findViewById<TextView>(cool.blaster.app.R.id.ageText).text = ""
    }

    val isNameCorrect: Boolean
        get() = UserProfileValidator.isNameCorrect(profileState["name"]!!)

    val isAgeCorrect: Boolean
        get() = UserProfileValidator.isAgeCorrect(calendar = calendar)

    fun presetSettingState(
        userName: String = "",
        userGender: String = "male",
        userBirthDate: String = "",
        debugLocation: String? = null
    ) {
    }

    private fun showCalendar() {
        val calendarDialog = DatePickerDialog(
            context,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                calendar.set(year, month, day)
                // The picker's month is zero-based, so one is added before zero-padding: month
                // index 2 and day 5 become "03" and "05".
                val monthStr = if (month + 1 < 10) "0${month + 1}" else "${month + 1}"
                val dayStr = if (day < 10) "0$day" else "$day"
                profileState["birth_date"] = "$year-$monthStr-$dayStr"
                updateBirthDate()
            },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
                Calendar.DAY_OF_MONTH
            )
        )
        // The earliest selectable date is the epoch (0 ms); the latest is now minus YEARS_AGO_13.
        calendarDialog.datePicker.minDate = 0
        val maxDate = System.currentTimeMillis() - YEARS_AGO_13
        calendarDialog.datePicker.maxDate = maxDate
        // Passing the dialog as its own listener keeps DatePickerDialog's positive-button
        // handling, which fires the date-set callback above, while the label comes from
        // general_ok.
        calendarDialog.setButton(
            DatePickerDialog.BUTTON_POSITIVE,
            context.getString(R.string.general_ok),
            calendarDialog
        )
        calendarDialog.show()
    }

    private fun updateBirthDate() {
    }

    fun hideNameError() {
    }

    fun showNameError() {
    }

    override fun onClick(v: View) {
    }

}
