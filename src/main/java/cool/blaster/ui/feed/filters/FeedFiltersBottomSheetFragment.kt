/*
 * A bottom sheet for editing feed filters (gender, age range and search distance) that also shows
 * whether location is usable. onViewCreated connects two flows. Widget listeners send confirmed
 * values to FeedFiltersViewModel, and LiveData observers write the view model's values back into
 * the widgets and titles. While the user drags, only the titles change; the view model is told
 * only on confirm. Location status is set once when the view is created and re-checked whenever
 * NotificationCenter posts locationUpdated. The observer is added in onViewCreated and removed in
 * onDestroyView.
 */
package cool.blaster.ui.feed.filters

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cool.blaster.R
import cool.blaster.api.data.Gender
import cool.blaster.app.AccountManager
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.widget.AgeRangeSeekBar
import cool.blaster.ui.widget.AppSeekBar
import cool.blaster.ui.widget.BottomSheetBgDrawable
import cool.blaster.ui.widget.GenderPickerView
import cool.blaster.ui.widget.bottom_sheet.LocationDisabledBottomSheet
import cool.blaster.util.LocationUtil
import cool.blaster.util.getColor
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock

class FeedFiltersBottomSheetFragment : BottomSheetDialogFragment(), NotificationCenter.NotificationCenterDelegate {

    /**
     * A host-supplied callback, run after the dialog is dismissed.
     */
    var onDismiss: (() -> Unit)? = null

    private val viewModel by viewModels<FeedFiltersViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BottomSheet)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This is the container that holds the inflated layout. It is made transparent so that
        // only the BottomSheetBgDrawable set in onCreateView paints the sheet.
        val parent = view?.parent as View

        //Set transparent background
        parent.setBackgroundResource(android.R.color.transparent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so no layout params come from a container.
        val view = inflater.inflate(R.layout.layout_feed_filters, null)
        view.background = BottomSheetBgDrawable()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // It asks for permission only when there is no valid last location and either permission
        // is missing or location is off. In every other case it opens LocationDisabledBottomSheet.
        // The test matches the one that picks the initial label further down.
        requireView().findViewById<View>(R.id.chooseLocationBtn).setOnClickListenerWithLock {
            if (!LocationUtil.isLastLocationValid() && (!LocationUtil.isLocationPermissionGranted() || !LocationUtil.isLocationEnabled())){
                logEvent("access_location", "from", "profile")
                LocationUtil.requestPermissions()
            } else {
                LocationDisabledBottomSheet(requireContext()).show()
            }
        }
        requireView().findViewById<GenderPickerView>(R.id.genderPicker).setMode(1)
        // When the click leaves no card selected, the clicked card is turned back on and the view
        // model is not called, so one gender always stays chosen. Example: with only MALE on,
        // tapping MALE re-activates it. With both on, tapping FEMALE sends {MALE}.
        requireView().findViewById<GenderPickerView>(R.id.genderPicker).setOnItemClicks { gender, state ->
            if (!requireView().findViewById<GenderPickerView>(R.id.genderPicker).hasSelectedElements()) {
                requireView().findViewById<GenderPickerView>(R.id.genderPicker).setCardState(gender, true)
            } else {
                val male = requireView().findViewById<GenderPickerView>(R.id.genderPicker).getCardByTag(Gender.MALE)?.isActivated ?: false
                val female = requireView().findViewById<GenderPickerView>(R.id.genderPicker).getCardByTag(Gender.FEMALE)?.isActivated ?: false
                val selected = listOfNotNull(
                    if (male) Gender.MALE else null,
                    if (female) Gender.FEMALE else null
                ).toSet()
                viewModel.onGendersChanged(selected)
            }
        }
        // 50 is the top of the bar. updateAgeRangeTitle shows it as "50+".
        requireView().findViewById<AgeRangeSeekBar>(R.id.ageSeekBar).setRange(
            18,
            50
        )
        requireView().findViewById<AgeRangeSeekBar>(R.id.ageSeekBar).setOnRangeChangeListener(object : AgeRangeSeekBar.OnRangeChangeListener {

            // Called while dragging; it updates only the title text.
            override fun onRangeChanged(start: Int, end: Int) {
                updateAgeRangeTitle(start, end)
            }

            // The view model hears only the final range, as start..end.
            override fun onRangeConfirmed(start: Int, end: Int) {
                viewModel.onAgeRangeChanged(start..end)
            }

        })
        // The upper bound comes from the user's searchDistance. updateDistanceTitle treats that
        // same maximum as "any".
        requireView().findViewById<AppSeekBar>(R.id.distanceSeekBar)?.setRange(
            AccountManager.user.searchDistance.minSearchDistance,
            AccountManager.user.searchDistance.maxSearchDistance
        )
        requireView().findViewById<AppSeekBar>(R.id.distanceSeekBar)?.setOnProgressChangeListener(object : AppSeekBar.OnProgressChangeListener{
            override fun onProgress(progress: Int) {
                updateDistanceTitle(progress)
            }

            override fun onProgressConfirmed(progress: Int) {
                viewModel.onDistanceChanged(progress)
            }
        })
        // Picks the initial location label and distance state, using the same test as the button
        // handler.
        if (!LocationUtil.isLastLocationValid() && (!LocationUtil.isLocationPermissionGranted() || !LocationUtil.isLocationEnabled())){
            setLocationDisabled()
        } else {
            // Falls back to the unknown-nearby string when no parsed location or city is
            // available.
            setLocationEnabled(LocationUtil.getLastParsedLocation()?.city
                    ?: getString(R.string.search_location_nearby_unknown))
        }
        viewModel.genders.observe(this, object : androidx.lifecycle.Observer<Set<Gender>> {
            override fun onChanged(t: Set<Gender>) {
                // Every Gender value is set on or off by membership in the set, so any card
                // missing from the set is cleared.
                Gender.values().forEach { gender ->
                    val state = t.contains(gender)
                    requireView().findViewById<GenderPickerView>(R.id.genderPicker).setCardState(gender, state)
                }
            }
        })

        viewModel.ageRange.observe(this, object : Observer<IntRange>{
            override fun onChanged(t: IntRange) {
                // Values are capped at 50 to fit the bar, but the title gets the raw values.
                // Example: 25..60 sets the bar to 25..50, and the title shows 25 and "50+".
                val start = if (t.first > 50) 50 else t.first
                val end = if (t.last > 50) 50 else t.last
                requireView().findViewById<AgeRangeSeekBar>(R.id.ageSeekBar)?.setValue(start, end)
                updateAgeRangeTitle(t.first, t.last)
            }
        })
        viewModel.isDistanceVisible.observe(this, object : Observer<Boolean>{
            override fun onChanged(t: Boolean) {
                // Hides the distance title and the bar together.
                requireView().findViewById<AppCompatTextView>(R.id.distanceTitle).visibility = if (t) View.VISIBLE else View.GONE
                requireView().findViewById<AppSeekBar>(R.id.distanceSeekBar).visibility = if (t) View.VISIBLE else View.GONE
            }
        })
        viewModel.distance.observe(this, object : Observer<Int>{
            override fun onChanged(t: Int) {
                requireView().findViewById<AppSeekBar>(R.id.distanceSeekBar).setValue(t)
                updateDistanceTitle(t)
            }
        })
        // Paired with removeObserver in onDestroyView, so notifications stop once the view is
        // gone.
        NotificationCenter.addObserver(this, NotificationCenter.locationUpdated)
    }

    /**
     * Shows the city in the regular font and restores full opacity. It enables the distance bar
     * and hides the disabled icon and the progress bar.
     */
    private fun setLocationEnabled(city: String) {
        requireView().findViewById<AppCompatTextView>(R.id.location)?.apply {
            text = city
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
            }
            setTextColor(getColor(R.color.itemSubtitle))
        }
        requireView().findViewById<AppCompatImageView>(R.id.disabledLocationIcon)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.locationImg)?.alpha = 1f
        requireView().findViewById<AppCompatTextView>(R.id.distanceTitle)?.alpha = 1f
        requireView().findViewById<AppSeekBar>(R.id.distanceSeekBar)?.alpha = 1f
        requireView().findViewById<AppSeekBar>(R.id.distanceSeekBar)?.isEnabled = true
        requireView().findViewById<View>(R.id.chooseLocationBtn)?.isClickable = true
        requireView().findViewById<ProgressBar>(R.id.locationProgressBar)?.visibility = View.GONE
    }

    /**
     * Shows the access-required text and dims the location icon and the distance controls to 0.4.
     * The distance bar is disabled, but chooseLocationBtn stays clickable so the user can still
     * ask for access.
     */
    private fun setLocationDisabled() {
        requireView().findViewById<AppCompatTextView>(R.id.location)?.apply {
            setText(R.string.search_location_access_required)
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            }
            setTextColor(getColor(R.color.buttonText))
        }
        requireView().findViewById<AppCompatImageView>(R.id.disabledLocationIcon)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.locationImg)?.alpha = 0.4f
        requireView().findViewById<AppCompatTextView>(R.id.distanceTitle)?.alpha = 0.4f
        requireView().findViewById<AppSeekBar>(R.id.distanceSeekBar)?.alpha = 0.4f
        requireView().findViewById<AppSeekBar>(R.id.distanceSeekBar)?.isEnabled = false
        requireView().findViewById<View>(R.id.chooseLocationBtn)?.isClickable = true
        requireView().findViewById<ProgressBar>(R.id.locationProgressBar)?.visibility = View.GONE
    }

    private fun updateDistanceTitle(distance: Int) {
        // Example: with a maximum of 100, a value of 100 shows the "any" string, and 40 fills the
        // km string with 40.
        requireView().findViewById<AppCompatTextView>(R.id.distanceTitle)?.text = if (distance >= AccountManager.user.searchDistance.maxSearchDistance) {
            getString(R.string.search_range_distance_any)
        } else {
            getString(R.string.search_range_distance_km, distance)
        }
    }

    private fun updateAgeRangeTitle(start: Int, end: Int) {
        // Any end of 50 or more is shown as "50+" rather than the number.
        if (end >= 50){
            requireView().findViewById<AppCompatTextView>(R.id.ageTitle)?.text = getString(R.string.search_range_age, start, "50+")
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.ageTitle)?.text = getString(R.string.search_range_age, start, "$end")
        }
    }

    override fun didReceivedNotification(id: Int, vararg args : Any) {
        if (id == NotificationCenter.locationUpdated){
            // This only switches the sheet to enabled. An update without a valid location leaves
            // the current state as it is.
            if (LocationUtil.isLastLocationValid()){
                setLocationEnabled(LocationUtil.getLastParsedLocation()?.city
                        ?: getString(R.string.search_location_nearby_unknown))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this, NotificationCenter.locationUpdated)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // super runs first, then the host callback.
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }


}
