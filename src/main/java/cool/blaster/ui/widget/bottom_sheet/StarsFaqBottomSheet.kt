/*
 * Shows a stars FAQ bottom sheet with two buttons, and both dismiss it. The withdraw button also
 * opens the stars withdraw popup on the hosting activity with the current star balance. That
 * happens only when the balance storage already holds a value and the context resolves to an
 * activity; otherwise the tap only dismisses.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.api.data.UserBalance
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule
import cool.blaster.util.activity
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock
import kotlin.LazyThreadSafetyMode

class StarsFaqBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {

    /**
     * Looked up on the first withdraw tap; NONE mode skips locking.
     */
    private val balanceStorage: Storage<UserBalance> by lazy(LazyThreadSafetyMode.NONE) {
        StorageModule.balanceStorage
    }

    init {
        checkHardwareAcceleration(this)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_stars_faq, null, false)

        with(view) {

            findViewById<Button>(R.id.withdrawBtn)
                .setOnClickListenerWithLock {
                    dismiss()
                    balanceStorage.valueOrNull?.apply {
                        context.activity()?.showStarsWithdrawPopup(star.value)
                    }
                }

            findViewById<Button>(R.id.gotItBtn)
                .setOnClickListenerWithLock {
                    dismiss()
                }
        }

        setContentView(view)

    }
}
