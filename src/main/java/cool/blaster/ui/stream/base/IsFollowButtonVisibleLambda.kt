/*
 * Decides whether the follow button shows: only while the buttons list is visible, the stream user
 * is not the signed-in account, and that user is not already followed.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import kotlin.jvm.internal.Lambda

object IsFollowButtonVisibleLambda : Lambda<Boolean>(2), Function2<Boolean, UserData, Boolean> {

    override fun invoke(
        isButtonsRecyclerViewVisible: Boolean,
        streamUser: UserData,
    ) = isButtonsRecyclerViewVisible &&
            AccountManager.user.id != streamUser.id &&
            !streamUser.isFollowedByYou
}
