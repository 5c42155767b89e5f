/*
 * Renders a card that pairs the signed-in account's avatar with another user's avatar and shows a
 * phrase, a gradient background and an emoji. The constructor rounds the background, wires the
 * click listeners, loads the owner avatar and draws a first phrase, gradient and emoji. bind then
 * fills in the other user's avatar and the time. Tapping the background draws a new look. Tapping
 * either avatar opens a cards fragment. Each holder shuffles its own orders, so two holders walk
 * different sequences.
 */
package cool.blaster.ui.chat.following

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.app.Constants
import cool.blaster.app.R
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.profile.cards.UserCardsFragment
import cool.blaster.ui.stream.base.likes.LikesCache
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.TimeUtil
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.radius
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setTextWithEmoji
import cool.emoji.EmojiData

import kotlinx.android.extensions.LayoutContainer

class ChatFollowingCardViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
	LayoutContainer,
	View.OnClickListener {

	/**
	 * Both indexes point at the next slot in their shuffled list and return to 0 after the last
	 * slot.
	 */
	private var randomBackgroundsIndex = 0
	private var randomPhrasesIndex = 0
	/**
	 * Phrases below Constants.FIRST_MUTUAL_PHRASE_INDEX are never used. For example, with 10
	 * phrases and a start index of 3, this is a permutation of 3..9, which is 7 entries.
	 */
	private val randomPhrases = (Constants.FIRST_MUTUAL_PHRASE_INDEX until Constants.matchPhrases.size).toList().shuffled()
	/**
	 * A permutation of every gradient index, so each gradient appears once per cycle before any
	 * repeats.
	 */
	private val randomBackgrounds = GradientHelper.gradientsMatchCard.indices.shuffled()

	/**
	 * Set only by bind. A pairAvatar click before bind reads it uninitialised and throws.
	 */
	private lateinit var pair: UserData

	init {
		containerView.findViewById<View>(R.id.background).radius(dpF(18))
		containerView.findViewById<SimpleDraweeView>(R.id.ownerAvatar).setOnClickListenerWithLock(this)
		containerView.findViewById<SimpleDraweeView>(R.id.pairAvatar).setOnClickListenerWithLock(this)
		containerView.findViewById<View>(R.id.background).setOnClickListener(this)

		// The owner avatar is set only here, because bind never changes it when the holder is
		// reused.
		containerView.findViewById<SimpleDraweeView>(R.id.ownerAvatar)
			.setImageURI(AccountManager.user.avatarUrl, containerView.context)

		generateRandomCard()
		getRandomEmoji()
	}

	/**
	 * bind does not redraw the phrase, gradient or emoji, so a recycled holder keeps the look from
	 * its last draw.
	 */
	fun bind(pair: UserData, createdTime: Long) {
		this.pair = pair
		containerView.findViewById<SimpleDraweeView>(R.id.pairAvatar).setImageURI(pair.avatarUrl, containerView.context)
		containerView.findViewById<TextView>(R.id.createdTime).text = TimeUtil.getMessagesParsedDate(createdTime)
	}

	fun getRandomEmoji() {
		// Each pair is a row index and a column index into EmojiData.data. The chosen string is
		// drawn to a 29dp bitmap by LikesCache.
		val randomEmojiCoordinates: Pair<Int, Int> = availableEmojiPositions.random()
		val emojiString = EmojiData.data[randomEmojiCoordinates.first][randomEmojiCoordinates.second]
		val emojiBitmap = LikesCache.getBitmap(emojiString, dp(29))
		containerView.findViewById<ImageView>(R.id.emoji).setImageBitmap(emojiBitmap)
	}

	// Cycles through the shuffled phrases and gradients, wrapping around at the end
	private fun generateRandomCard() {
		// Take the current slot first, then advance. With 3 entries the index goes 0, 1, 2, 0.
		val randomPhraseIndex = randomPhrases[randomPhrasesIndex]
		val randomPhrase: String = Constants.matchPhrases[randomPhraseIndex]
		if (randomPhrasesIndex == randomPhrases.lastIndex) {
			randomPhrasesIndex = 0
		} else {
			randomPhrasesIndex++
		}
		containerView.findViewById<TextView>(R.id.text).setTextWithEmoji(randomPhrase)

		// The gradient index follows the same take-then-advance cycle as the phrases.
		val randomGradient: Int = randomBackgrounds[randomBackgroundsIndex]
		containerView.findViewById<View>(R.id.background).background = GradientHelper.getMatchCardGradient(randomGradient)
		if (randomBackgroundsIndex == randomBackgrounds.lastIndex) {
			randomBackgroundsIndex = 0
		} else {
			randomBackgroundsIndex++
		}
	}

	/**
	 * The branch is chosen by the clicked view's id. A background tap redraws the card, and each
	 * avatar opens its own fragment.
	 */
	override fun onClick(v: View) {
		when (v.id) {
			cool.blaster.R.id.background -> {
				generateRandomCard()
				getRandomEmoji()
			}
			cool.blaster.R.id.ownerAvatar -> {
				(containerView.context.activity())?.addFragment(UserCardsFragment.getOwnerCards(0))
			}
			cool.blaster.R.id.pairAvatar -> {
				(containerView.context.activity())?.addFragment(OwnCardsFragment.newInstance(pair.id, true))
			}
		}
	}

	companion object {
		/**
		 * These are fixed coordinates into EmojiData.data, and the emoji is picked uniformly from
		 * them.
		 */
		private val availableEmojiPositions = listOf(
			0 to 118,
			0 to 124,
			0 to 136,
			0 to 294,
			0 to 338,
			1 to 156,
			1 to 157,
			1 to 159,
			2 to 10,
			2 to 99,
			2 to 100,
			3 to 327,
			4 to 47,
			5 to 130,
			5 to 140,
			6 to 11,
			6 to 12,
			6 to 256,
		)
	}
}
