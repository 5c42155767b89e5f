/*
 * A compound view that inflates a profile layout, applies enable and visibility flags from XML
 * attributes, and holds name, gender, birthday and avatar URL as properties whose setters refresh
 * the child views and fire optional change callbacks. User input comes back through those same
 * setters: typed text through a text watcher, gender through a bottom-sheet list, birthday through
 * a date picker. Because callbacks fire from the setters, a programmatic assignment notifies
 * listeners just as user input does. Property initializers skip the setters, so the views keep
 * their inflated state until the first assignment.
 */
package cool.blaster.ui.widget

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import cool.blaster.R
import cool.blaster.api.data.Gender
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.ui.widget.bottom_sheet.SheetItem
import cool.blaster.util.getString
import cool.blaster.util.hideKeyboard
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.use

import kotlinx.android.synthetic.main.layout_profile_summary.view.*

import org.threeten.bp.Clock
import org.threeten.bp.LocalDate
import org.threeten.bp.Month

class ProfileSummaryView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each callback runs inside its property's setter, before the child views are updated, whether
     * the value came from code, typing or a dialog.
     */
    var onNameChanges: ((CharSequence) -> Unit)? = null
    var onGenderChanges: ((Gender) -> Unit)? = null
    var onBirthDateChanges: ((LocalDate) -> Unit)? = null
    var onAvatarUrlChanges: ((String?) -> Unit)? = null

    // Java-level names differ from the property setters so both forms can be used from Kotlin.
    @JvmName("putOnNameChanges") fun setOnNameChanges(l: ((CharSequence) -> Unit)?) { onNameChanges = l }
    @JvmName("putOnGenderChanges") fun setOnGenderChanges(l: ((Gender) -> Unit)?) { onGenderChanges = l }
    @JvmName("putOnBirthDateChanges") fun setOnBirthDateChanges(l: ((LocalDate) -> Unit)?) { onBirthDateChanges = l }

    init {
        inflate(R.layout.layout_profile_summary, true)

        // Each flag defaults to true when the attribute is absent: index 1 sets avatar layout
        // visibility, and indices 3, 2 and 0 enable the name, gender and age fields.
        attrs?.use(context, cool.blaster.app.R.styleable.ProfileSummaryView) {
            avatarLayout.visibility = if(getBoolean(1, true)) {
                View.VISIBLE
            } else {
                View.GONE
            }
            nameText.isEnabled = getBoolean(3, true)
            genderText.isEnabled = getBoolean(2, true)
            ageText.isEnabled = getBoolean(0, true)
        }

        // The click handlers below clear this field's focus first, so opening either picker also
        // hides the keyboard through this listener.
        nameText.setOnFocusChangeListener { _, hasFocus ->
            if(!hasFocus) {
                nameText?.hideKeyboard()
            }
        }
        nameText.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty string, so every edit goes through the name
                // setter and reaches onNameChanges.
                name = s ?: ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        genderText.setOnClickListenerWithLock {
            nameText.clearFocus()
            chooseGender()
        }
        ageText.setOnClickListener {
            nameText.clearFocus()
            chooseBirthday()
        }
    }

    /**
     * Writing this overrides whatever the XML attribute set for the name field.
     */
    var isEditNameEnabled: Boolean
        get() {
            return nameText.isEnabled
        }
        set(value) {
            nameText.isEnabled = value
        }

    /**
     * Null and empty are treated alike: for example "" hides the avatar layout and shows the
     * empty-state text, while any non-empty URL does the reverse.
     */
    var avatarUrl: String? = null
        set(value) {
            field = value
            onAvatarUrlChanges?.invoke(value)
            avatarDraweeView.setImageURI(avatarUrl)
            avatarLayout.visibility = if(value.isNullOrEmpty()) View.GONE else View.VISIBLE
            val avatarEmptyTextViewIsVisible = value.isNullOrEmpty()
            avatarEmptyText.visibility = if(avatarEmptyTextViewIsVisible) View.VISIBLE else View.GONE
        }

    var name: CharSequence = ""
        set(value) {
            field = value
            onNameChanges?.invoke(value)

            // Only a change of content triggers setText, so the call coming from afterTextChanged does
            // not rewrite the field, re-enter the watcher or move the cursor.
            if (nameText.text.toString() != value.toString()) {
                nameText.setText(value)
            }
        }

    var gender: Gender = Gender.MALE
        set(value) {
            field = value
            onGenderChanges?.invoke(value)

            // A Gender other than MALE or FEMALE yields null for both the icon and the title,
            // which clears the field's start drawable and its text.
            val genderIconResId = when(value) {
                Gender.MALE -> R.drawable.ic_profile_summary_gender_male
                Gender.FEMALE -> R.drawable.ic_profile_summary_gender_female
                else -> null
            }
            val genderTitle = when(value) {
                Gender.MALE -> getString(R.string.profile_edit_gender_male)
                Gender.FEMALE -> getString(R.string.profile_edit_gender_female)
                else -> null
            }

            genderText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    genderIconResId?.let { ContextCompat.getDrawable(context, it) }, null, null, null)
            genderText.text = genderTitle
        }

    /**
     * The default is today in UTC, but the setter measures age against the device's default zone.
     */
    var birthday: LocalDate = LocalDate.now(Clock.systemUTC())
        set(value) {
            field = value
            onBirthDateChanges?.invoke(value)

            // Only whole years count: a birthday 30 years and one day back shows 30. Less than a
            // full year, or a future date, gives zero or less and an empty label.
            val period = birthday.until(LocalDate.now())
            val years = period.years

            if(years > 0) {
                ageText.text = context.getString(R.string.profile_edit_age_exact, years)
            } else {
                ageText.text = ""
            }
        }

    /**
     * The current gender decides which item is checked. The click handler maps the clicked title
     * resource back to a Gender, leaves gender unchanged for any other id, and dismisses the sheet
     * in every case.
     */
    private fun chooseGender() {
        BottomSheetDialog.showList(
                context = context, titleRes = R.string.profile_edit_gender_title,
                items = arrayListOf(
                        SheetItem(R.string.profile_edit_gender_male,
                                R.drawable.ic_profile_summary_gender_male,
                                hasMark = true,
                                isChecked = gender == Gender.MALE),
                        SheetItem(R.string.profile_edit_gender_female,
                                R.drawable.ic_profile_summary_gender_female,
                                hasMark = true,
                                isChecked = gender == Gender.FEMALE)
                ),
                onItemClickListener = object : OnBottomSheetItemClickListener {
                    override fun onSheetItemClick(dialog: BottomSheetDialog,
                                                  @StringRes titleResId: Int,
                                                  isChecked: Boolean) {
                        when(titleResId) {
                            R.string.profile_edit_gender_male ->
                                gender = Gender.MALE
                            R.string.profile_edit_gender_female ->
                                gender = Gender.FEMALE
                        }
                        dialog.dismiss()
                    }
                })
    }

    private fun chooseBirthday() {
        // The platform picker uses zero-based months, so Month.ordinal feeds it and
        // Month.values()[month] maps the result back.
        val dialog = DatePickerDialog(context,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    birthday = LocalDate.of(year, Month.values()[month], dayOfMonth)
                },
                birthday.year, birthday.month.ordinal, birthday.dayOfMonth)
        // Zero is the start of epoch time in milliseconds.
        dialog.datePicker.minDate = 0
        // about 13 years (4748 days) in milliseconds
        val thirteenYearsMillis: Long = 410227200000L
        // 4748 days × 86,400,000 ms per day gives 410,227,200,000, so no date later than 4748 days
        // before now can be picked.
        dialog.datePicker.maxDate = System.currentTimeMillis() - thirteenYearsMillis
        // The dialog itself is the button's click listener, so OK goes through DatePickerDialog's
        // own handling, which passes the picked date to the listener above.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                context.getString(R.string.general_ok),
                dialog)

        dialog.show()
    }
}
