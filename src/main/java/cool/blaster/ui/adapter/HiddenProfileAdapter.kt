/*
 * Shows a single row with a button that runs the shared ProfileVisibilityRequest. While the
 * request runs, a progress indicator fades in. On failure the indicator fades out and an error
 * toast appears. On success the returned user is passed to AccountManager and the feed is
 * refreshed. The click handling is set up once in onCreateViewHolder, so binding has nothing to
 * do.
 */
package cool.blaster.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.method.ProfileVisibilityRequest
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast

import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.ui.feed.FeedManager

class HiddenProfileAdapter : RecyclerView.Adapter<RecyclerListView.Holder>() {

    /**
     * One request instance serves every holder this adapter creates, and its isActive state gates
     * repeated taps.
     */
    internal val profileVisibilityRequest = ProfileVisibilityRequest(false)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListView.Holder {
        return RecyclerListView.Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_hidden_profile, parent, false)
        ).apply {
            val retryProgress = itemView.findViewById<ProgressBar>(R.id.retryProgress)
            val resumeProfileBtn = itemView.findViewById<Button>(R.id.resumeProfileBtn)
            resumeProfileBtn.setOnClickListenerWithLock {
                // A tap made while the request is still running is ignored, so only one call runs
                // at a time.
                if (profileVisibilityRequest.isActive())
                    return@setOnClickListenerWithLock

                if (retryProgress.visibility != View.VISIBLE) {
                    // Alpha is set to zero before the view becomes visible so the fade starts from
                    // fully transparent.
                    retryProgress.alpha = 0f
                    retryProgress.visibility = View.VISIBLE
                    AnimationController.newInstance().alpha(retryProgress, 1f).setDuration(150).start()
                }

                profileVisibilityRequest.executeUI { result, error ->
                    if (result == null || error != null) {
                        if (retryProgress.visibility == View.VISIBLE) {
                            AnimationController.newInstance()
                                .alpha(retryProgress, 0f)
                                .setDuration(150)
                                .start {
                                    // The view is set to GONE only when the fade-out ends, so it
                                    // stays drawn while it fades.
                                    retryProgress.visibility = View.GONE
                                }
                        }
                        toast(R.string.toast_error_internal)
                        return@executeUI
                    }

                    // This is reached only with a non-null result and no error, so the user update
                    // and feed refresh run on every successful response.
                    result?.let {
                        AccountManager.updateUser(it)
                        FeedManager.refresh()
                    }
                }
            }
        }
    }

    /**
     * The list always has exactly one row.
     */
    override fun getItemCount(): Int = 1

    override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
        // nothing
    }
}
