/*
 * Handles clicks in the developer options bottom sheet, picking an action by the clicked item's
 * string resource id. The boolean value from the item is used only by the toggle entries; other
 * entries ignore it. Actions either change ToggleControl switches, open screens or dialogs, or
 * start background workers. Risky actions first show a confirmation AlertDialog and run only from
 * its positive button. Only some branches dismiss the sheet, and ids that match no branch do
 * nothing.
 */
package cool.blaster.ui.profile

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cool.ToggleControl
import cool.blaster.R
import cool.blaster.api.worker.MessagingBotWorker
import cool.blaster.api.worker.ReactionsToMatchesWorker
import cool.blaster.app.AccountManager
import cool.blaster.app.VibrateUtils
import cool.blaster.im.MessagesController
import cool.blaster.ui.dev.DevToggleActivity
import cool.blaster.ui.feed.EmotionsCache
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.util.activity

public class ProfileFragmentDevOptionsClick(private val fragment: ProfileFragment) :
    OnBottomSheetItemClickListener {
  public override fun onSheetItemClick(profileSettingsBottomSheet: BottomSheetDialog, id: Int,
      value: Boolean) {
    when (id) {
      R.string.dev_settings_title -> {
        // The sheet is dismissed only after DevToggleActivity is started, so the user returns to
        // the profile screen without it.
        fragment.startActivity(Intent(fragment.context, DevToggleActivity::class.java))
        profileSettingsBottomSheet.dismiss()
      }
      R.string.rejim_modera -> {
        ToggleControl.setModeratorMode(value)
        // Rebinds every card in the feed's RecyclerView so already shown cards reflect the new
        // mode; the safe-call chain ends quietly if the activity, feed fragment, RecyclerView or
        // adapter is missing.
        activity(fragment.context)?.findFeedFragment()?.requireView()
            ?.findViewById<RecyclerView>(cool.blaster.app.R.id.cardsRecyclerView)?.adapter?.apply {
            notifyDataSetChanged() }
      }
      R.string.vihod -> {
        val alertBuilder = AlertDialog.Builder(fragment.requireContext(), R.style.AppAlertDialog)
            .setTitle("ОСТОРОЖНО!!!")
        alertBuilder.setMessage("Ты точно хочешь выйти из аккаунта?")
        // Logout and dismissal happen only on the positive button; with no negative button set,
        // closing the dialog any other way leaves the account untouched.
        alertBuilder.setPositiveButton("Выйти") { _, _ ->
          AccountManager.logout()
          profileSettingsBottomSheet.dismiss()
        }
        alertBuilder.show()
      }
      // Applied at once without confirmation, and the sheet stays open for further toggles.
      R.string.vklyuchit_svaypbek -> ToggleControl.setSwypeback(value)
      R.string.sto_matchey -> {
        val alertBuilder = AlertDialog.Builder(fragment.requireContext(), R.style.AppAlertDialog)
            .setTitle("ОСТОРОЖНО!!!")
        alertBuilder.setMessage("Ты точно хочешь создать 1000 матчей из реакций?")
        // The worker is started only after confirmation, and the sheet stays open afterwards.
        alertBuilder.setPositiveButton("Отправить") { _, _ ->
          ReactionsToMatchesWorker.go(fragment.context)
        }
        alertBuilder.show()
      }
      R.string.napisat_devkam -> {
        val alertBuilder = AlertDialog.Builder(fragment.requireContext(), R.style.AppAlertDialog)
            .setTitle("ОСТОРОЖНО!!!")
        alertBuilder.setMessage("Ты точно хочешь создать диалоги со 100 девочками?")
        alertBuilder.setPositiveButton("Написать") { _, _ ->
          MessagingBotWorker.go(fragment.context)
        }
        alertBuilder.show()
      }
      R.string.fichi_dev_serva -> {
        fragment.showDevServerFeaturesDialog()
        profileSettingsBottomSheet.dismiss()
      }
      R.string.pokaz_emo -> activity(fragment.context)?.showOnBoardingFragment()
      R.string.chistka_ne_otpr -> EmotionsCache.clearNotSentEmotions()
      // Vibration gives feedback that the dialog update was requested.
      R.string.sink -> {
        MessagesController.updateDialogs()
        VibrateUtils.start()
      }
    }
  }
}
