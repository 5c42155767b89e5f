/*
 * Shows a one-to-one chat with the user whose id comes in the arguments, sometimes together with
 * the user object itself. onViewAvailable wires up the toolbar, the input and the recycler,
 * applies or fetches icebreaker suggestions, registers NotificationCenter observers and refreshes
 * the state; onResume then asks MessagesController for the dialog. From then on, messages, typing
 * events and engine state arrive through didReceivedNotification, which feeds the lazily built
 * ChatAdapter and calls updateState to switch between the spinner, the error view, the list and
 * the connection banner. The adapter cannot be built until user is known, so each path that
 * touches it checks user first. The isFirstOpen and isUpdating flags decide whether the updating
 * banner shows after a resume.
 */
package cool.blaster.ui.chat

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.IcebreakersResponse
import cool.blaster.api.data.MessageData
import cool.blaster.api.data.UserData
import cool.blaster.api.method.IcebreakersLongRequest
import cool.blaster.api.socket.EchoWebSocketListener
import cool.blaster.api.socket.WebSocketManager
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.Application
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.sendScreenName
import cool.blaster.data.DataModule
import cool.blaster.im.MessagesController
import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakerListItem
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.widget.AvatarView
import cool.blaster.ui.widget.EmojiKeyboardContainer
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.InAppNotificationView
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.ui.widget.bottom_sheet.SheetItem
import cool.blaster.util.*
import kotlinx.android.synthetic.main.fragment_chat.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import java.util.concurrent.TimeUnit

/**
 * The fragment is its own NotificationCenter delegate and also the recycler's item click listener,
 * so those two sources call didReceivedNotification and onItemClick.
 */
class ChatFragment : Fragment(), NotificationCenter.NotificationCenterDelegate,
    RecyclerListView.OnItemClickListener {

  companion object {

    private const val USER_ID_KEY = "user_id_key"
    private const val USER_KEY = "user_key"

    /**
     * Icebreaker cache keys for the string and long preferences; the cache counts as stale after
     * one day, which is 86,400,000 ms.
     */
    private const val ICEBREAKERS_KEY = "message_icebreakers"
    private const val ICEBREAKERS_LAST_UPDATE_KEY = "message_icebreakers_last_update"
    private val ICEBREAKERS_CACHE_MILLIS = TimeUnit.DAYS.toMillis(1)

    /**
     * The user is optional. When it is null, onViewAvailable falls back to the stored dialog, and
     * failing that, to the first messagesNewList for this id.
     */
    fun newInstance(userId: Long, user: UserData? = null) =
        ChatFragment().apply {
          arguments = bundleOf(
              USER_ID_KEY to userId,
              USER_KEY to user
          )
        }
  }

  /**
   * Falls back to -1 when the argument is missing. NONE mode means no synchronization, so the
   * first read must happen on one thread.
   */
  val userId: Long by lazy(LazyThreadSafetyMode.NONE) {
    requireArguments().getLong(USER_ID_KEY, -1)
  }

  /**
   * Set when a failed message is tapped, read by sendMsgErrorDialog, and cleared by that dialog's
   * dismiss listener.
   */
  private var activeMessage: MessageData? = null

  override fun contentResId(): Int = R.layout.fragment_chat
  private var user: UserData? = null

  /**
   * In-memory copy of the icebreakers, filled only by setIcebreakersCache.
   */
  private var icebreakersCache: IcebreakersResponse? = null

  /**
   * Returns the in-memory copy if there is one. Otherwise it parses the stored JSON on every call
   * without keeping the result, returns null when nothing is stored, and throws when parsing
   * yields null.
   */
  private fun getIcebreakersCache(): IcebreakersResponse? {
    if (icebreakersCache != null) {
      return icebreakersCache
    }
    return getStringPref(ICEBREAKERS_KEY)?.let {
      DataModule.jsonSerializer.fromJson<IcebreakersResponse>(it, IcebreakersResponse::class.java)
          ?: throw IllegalStateException("Error parse json: $it")
    }
  }

  /**
   * Writes the response to memory and to preferences, and stamps the time that the staleness check
   * in onViewAvailable compares against ICEBREAKERS_CACHE_MILLIS.
   */
  private fun setIcebreakersCache(response: IcebreakersResponse) {
    icebreakersCache = response
    putStringPref(ICEBREAKERS_KEY, response.toJson())
    putLongPref(ICEBREAKERS_LAST_UPDATE_KEY, System.currentTimeMillis())
  }

  private val reportDialog: BottomSheetDialog by lazy(LazyThreadSafetyMode.NONE) {
    BottomSheetDialog.createList(context, R.string.actions_title, 0, arrayListOf(
        SheetItem(R.string.actions_report, R.drawable.ic_actions_report),
        SheetItem(R.string.actions_block, R.drawable.ic_actions_block, titleColor = R.color.red4)
    ), object : OnBottomSheetItemClickListener {
      override fun onSheetItemClick(dialog: BottomSheetDialog, which: Int, checked: Boolean) {
        // The which value is compared with the string resources used as SheetItem titles, so each
        // branch matches one item.
        when (which) {
          R.string.actions_block -> {
            val alert = AlertDialog.Builder(context, R.style.AppAlertDialog)
            with(alert) {
              setTitle(R.string.alert_block_title)
              setMessage(R.string.alert_block_desc)
              // Both dialogs are dismissed before blockUser runs and the fragment finishes, so
              // none of them stays attached to a closing screen.
              setPositiveButton(R.string.alert_block_btn) { d, _ ->
                d.dismiss()
                dialog.dismiss()
                blockUser()
                finish()
              }
              setNeutralButton(R.string.general_cancel) { d, _ ->
                d.dismiss()
              }
              show()
            }
          }
          R.string.actions_report -> {
            activity(context)?.reportDialog(userId)
            dialog.dismiss()
          }
        }
      }
    })
  }

  /**
   * Throttles hiding the keyboard on scroll to at most once per 1000 ms.
   */
  var lastScrollCheckTime: Long = 0L
  /**
   * Throttles typing events to one per 5000 ms. Starting at 0 means the first keystroke always
   * sends one.
   */
  private var lastTypingSendTime: Long = 0L

  private val sendMsgErrorDialog: BottomSheetDialog by lazy(LazyThreadSafetyMode.NONE) {
    BottomSheetDialog
        .createList(context, R.string.actions_title, 0, arrayListOf(
            SheetItem(R.string.general_retry, R.drawable.ic_actions_retry),
            SheetItem(R.string.chat_msg_status_failed_delete, R.drawable.ic_actions_remove, titleColor = R.color.red4)
        ), object : OnBottomSheetItemClickListener {
          override fun onSheetItemClick(dialog: BottomSheetDialog, which: Int, checked: Boolean) {
            // Both actions first drop the failed message from the adapter and from
            // MessagesController. Retry then sends the same text as a brand-new message rather
            // than resending the old one.
            activeMessage?.let { message ->
              chatAdapter.removeMessage(message)
              MessagesController.deleteErrorMessage(message)
              if (which == R.string.general_retry) {
                MessagesController.sendMessage(userId, message.text!!)
              }
            }
            dialog.hide()
          }
        })
        .also { dialog ->
          dialog.setOnDismissListener {
            activeMessage = null
          }
        }
  }

  /**
   * isUpdating starts true, messagesUpdated for this user sets it to false, and every resume after
   * the first pause sets it back to true.
   */
  private var isUpdating = true
  private var isFirstOpen = true

  private val chatAdapter: ChatAdapter by lazy(LazyThreadSafetyMode.NONE) {
    // This requires user to be non-null on first access. The adapter is attached to the recycler
    // only once the user is known (from the arguments, the stored dialog, or the first load).
    ChatAdapter(user!!)
  }

  override val swipeType: Fragment.SwipeType
    get() = Fragment.SwipeType.LEFT

  /**
   * Posted 8000 ms after each typing event. An incoming message runs it at once.
   */
  private val hideTypingRunnable = Runnable {
    typing.animateGone()
  }

  /**
   * These views are looked up once, on first access, so they must not be read before the view
   * exists.
   */
  private val progressBar: ProgressBar by lazy(LazyThreadSafetyMode.NONE) {
    requireView().findViewById<ProgressBar>(R.id.progressBar)
  }
  private val itemError: View by lazy(LazyThreadSafetyMode.NONE) {
    requireView().findViewById<View>(R.id.itemError)
  }

  private val typing: AppCompatTextView by lazy(LazyThreadSafetyMode.NONE) {
    requireView().findViewById<AppCompatTextView>(R.id.typing)
  }

  private fun updateState() {
    // retryProgress comes from the synthetic layout bindings. When it is null there is no view, so
    // nothing is touched.
    if (retryProgress == null) {
      return
    }
    retryProgress.gone()
    nameView.visible()
    connectionView.gone()

    // isLoaded holds whatever isLoadingMessages returns. The early branches below key on that flag
    // together with an empty list.
    val isLoaded = MessagesController.isLoadingMessages(userId)
    // Without a user there is no adapter yet, so the list counts as empty.
    val size = if (user == null) 0 else chatAdapter.size
    // Flag true and no messages: only the spinner shows, and the input is made invisible rather
    // than gone.
    if (isLoaded && size == 0) {
      connectionView.gone()
      recycler.gone()
      progressBar.visible()
      typing.gone()
      emojiInput?.invisible()

      itemError.gone()
      return
    } else if (!isLoaded && size == 0) {
      nameView.visible()
      updateStatus?.setText(R.string.status_updating)
      recycler.gone()
      progressBar.gone()
      itemError.visible()
      return
    } else if (EchoWebSocketListener.isConnected) {
      if (isLoaded && size == 0) {
        connectionView.visible()
        nameView.gone()
        updateStatus?.setText(R.string.status_updating)
      } else {
        connectionView.gone()
        nameView.visible()
      }
    } else {
      updateStatus?.setText(R.string.status_socket_connection)
      nameView.gone()
      connectionView.visible()
    }

    if (!isLoaded && size == 0) {
      itemError.visible()
      progressBar.gone()
      return
    }

    itemError.gone()

    // Example: on a second resume with 10 messages, isFirstOpen is false and isUpdating is true,
    // so the banner says updating. Once messagesUpdated arrives and the socket is connected, the
    // name shows again. The first open, or a list of one item or fewer, always shows the name.
    if (isFirstOpen || size <= 1 || (!this.isUpdating && EchoWebSocketListener.isConnected)) {
      connectionView?.gone()
      nameView?.visible()
    } else {
      connectionView?.visible()
      nameView?.gone()
      progressStatus?.setColor(getColor(R.color.style_color))
      progressStatus?.resetAnimation()
      if (this.isUpdating) {
        updateStatus?.setText(R.string.status_updating)
      } else {
        updateStatus?.setText(R.string.status_socket_connection)
      }
    }

    // Last, the list and input are made visible whenever the flag is false.
    if (size == 0 && isLoaded) {
      recycler.gone()
      progressBar.visible()
      typing.gone()
      emojiInput?.invisible()
    } else if (!isLoaded) {
      progressBar.gone()
      recycler.visible()
      emojiInput?.visible()
    }
  }

  override fun onViewAvailable(view: View, bundle: Bundle?) {
    // The user comes from the arguments, or else from the stored dialog. The adapter is attached
    // only if one of them is present; otherwise messagesNewList attaches it later.
    user = requireArguments().getParcelable(USER_KEY) ?: MessagesController.getDialogByUserId(userId)?.user
    if (user != null) {
      recycler.adapter = chatAdapter
    }
    itemError.gone()

    val toolBarLayout = view.findViewById<View>(R.id.toolbar)
    // The toolbar height is the status bar plus 56 dp, and its top padding equals the status bar,
    // so its content sits below it.
    val height = getStatusBarHeight() + toolBarLayout.dp(56)
    toolBarLayout.layoutParams = FrameLayout.LayoutParams(-1, height)
    toolBarLayout.setPadding(0, getStatusBarHeight(), 0, 0)
    toolBarLayout.setOnClickListenerWithLock {
      // The isShowing check keeps repeated taps from stacking the report dialog.
      if (!reportDialog.isShowing) {
        reportDialog.show()
      }
    }

    val closeButton = view.findViewById<View>(R.id.close)
    closeButton.setOnClickListenerWithLock {
      finish()
    }

    val username = view.findViewById<TextView>(R.id.username)
    username.text = user?.name

    val arrow = DrawableCompat.wrap(getDrawable(R.drawable.ic_camera_picker_folders))
    DrawableCompat.setTint(arrow, username.getColor(R.color.colorPrimary))
    username.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrow, null)

    val avatar = view.findViewById<AvatarView>(R.id.avatar)
    user?.let { avatar.bind(it) }

    val avatarBtn = view.findViewById<android.widget.FrameLayout>(R.id.avatarBtn)
    avatarBtn.setOnClickListenerWithLock {
      // The avatar opens the stream pager when the user is streaming now, and the cards screen
      // otherwise, including when user is unknown.
      if (user != null && user!!.isStreamOnline) {
        addFragment(StreamPagerFragment.newInstance(userId))
      } else {
        addFragment(OwnCardsFragment.newInstance(userId))
      }
    }

    // The list's top margin matches the toolbar height, so the first messages are not hidden under
    // it.
    val lp1 = recycler.layoutParams as ViewGroup.MarginLayoutParams
    lp1.topMargin = getStatusBarHeight() + dp(56)

    typing.text = getString(R.string.chat_typing, user?.name)
    typing.gone()

    emojiInput.let { emojiLayout ->
      emojiLayout.messageInput.setOnEditorActionListener { _, actionId, _ ->
        when (actionId) {
          // Both the Done key and the send button go through sendMessage. Returning true consumes
          // the action.
          EditorInfo.IME_ACTION_DONE -> {
            sendMessage()
            return@setOnEditorActionListener true
          }
        }
        return@setOnEditorActionListener false
      }
      emojiLayout.setSendBtnClickListener {
        sendMessage()
      }
      emojiLayout.messageInput.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
          val time = System.currentTimeMillis()
          // Example: a key pressed 3000 ms after the last send is skipped, and one at 6000 ms
          // sends again, because only then is the last send more than 5000 ms old.
          if (lastTypingSendTime < time - 5000) {
            lastTypingSendTime = time
            WebSocketManager.sendTyping(userId)
          }
        }
      })
    }

    retryBtn.setOnClickListenerWithLock {
      // Asks for the dialog again and redraws at once, so the retry state reflects the new
      // request.
      MessagesController.needDialog(userId)
      updateState()
    }

    // The root view must be an EmojiKeyboardContainer; the cast throws otherwise.
    emojiInput.emojiLayout = view as EmojiKeyboardContainer

    // With no cached items, the fragment fetches icebreakers, caches them and shows them, but
    // ignores empty responses. Otherwise it shows the cache straight away.
    if (getIcebreakersCache()?.items.isNullOrEmpty()) {
      IcebreakersLongRequest().executeUI { response, _ ->
        response?.let {
          if (response.items.isEmpty()) {
            return@executeUI
          }
          setIcebreakersCache(response)
          setIcebreakers(response)
        }
      }
    } else {
      setIcebreakers(getIcebreakersCache()!!)
    }
    // Separately, a cache older than a day is refreshed in the background. The result is stored
    // but not shown now; a later read of the cache picks it up.
    if (System.currentTimeMillis() - getLongPref(ICEBREAKERS_LAST_UPDATE_KEY) > ICEBREAKERS_CACHE_MILLIS) {
      IcebreakersLongRequest().executeUI { response, _ ->
        response?.let {
          setIcebreakersCache(response)
        }
      }
    }

    // Seven observers are added here, and onDestroyView removes the same seven. cardUploaded has
    // no branch in didReceivedNotification.
    NotificationCenter.addObserver(this, NotificationCenter.messagesNewState)
    NotificationCenter.addObserver(this, NotificationCenter.messagesNewList)
    NotificationCenter.addObserver(this, NotificationCenter.messagesNewItem)
    NotificationCenter.addObserver(this, NotificationCenter.typing)
    NotificationCenter.addObserver(this, NotificationCenter.messagesUpdated)
    NotificationCenter.addObserver(this, NotificationCenter.cardUploaded)
    NotificationCenter.addObserver(this, NotificationCenter.imEngineState)

    updateState()
    updateInputState()

    sendScreenName("Chat")
  }

  override fun didReceivedNotification(id: Int, vararg args: Any) {
    when (id) {
      NotificationCenter.messagesNewState,
      NotificationCenter.messagesUpdated -> {
        // For these two ids, args[0] is the dialog's user id, and events for other dialogs are
        // ignored.
        val userId = args[0] as Long
        if (this.userId == userId) {
          // messagesUpdated ends the updating phase for this dialog
          if (id == NotificationCenter.messagesUpdated) {
            isUpdating = false
          }
          updateState()
        }
      }
      // a new message arrived
      NotificationCenter.messagesNewItem -> {
        val message = args[0] as MessageData
        // Messages with no dialog id or another dialog's id are ignored, and so is any message
        // before the user (and so the adapter) is known: the load brings it.
        if (user == null || message.userIdDialog == null || message.userIdDialog != userId) {
          return
        }
        // The message is appended and the list scrolls down. An incoming message also marks the
        // dialog as seen and hides the typing label right away.
        chatAdapter.addMessage(message)
        scrollToBottom()
        if (!message.isOutMessage) {
          MessagesController.seenDialog(userId)
          Application.handler?.removeCallbacks(hideTypingRunnable)
          hideTypingRunnable.run()
        }
      }
      // dialog messages were loaded
      NotificationCenter.messagesNewList -> {
        val userId = args[0] as Long
        if (this.userId == userId) {
          if (user == null) {
            // A fragment opened without a user takes it from the stored dialog once messages
            // arrive, and only then gets its adapter and icebreakers.
            user = MessagesController.getDialogByUserId(userId)?.user ?: return
            recycler.adapter = chatAdapter
            getIcebreakersCache()?.let { setIcebreakers(it) }
          }
          // args[1] is the message list and args[2] a Boolean. Example: with 30 messages shown,
          // (id, list, false) prepends an older page and keeps the scroll position. Any other call
          // that carries a list replaces everything and scrolls to the bottom. Without a list, the
          // adapter only redraws.
          if (chatAdapter.size > 1 && args.size > 2 && !(args[2] as Boolean)) {
            chatAdapter.addMessagesOnTop(args[1] as ArrayList<MessageData>)
            MessagesController.seenDialog(userId)
          } else if (args.size > 1) {
            chatAdapter.setMessages(args[1] as ArrayList<MessageData>)
            MessagesController.seenDialog(userId)
            updateState()
            scrollToBottom()
          } else {
            chatAdapter.notifyDataSetChanged()
          }
        }
      }
      NotificationCenter.imEngineState -> {
        updateState()
      }
      // the other user is typing
      NotificationCenter.typing -> {
        val tmpUserId = args[0] as Long
        if (userId == tmpUserId) {
          // The label fades in over 150 ms only when it is hidden. Each event restarts the
          // 8-second hide timer, so it stays visible while events keep arriving.
          if (typing.visibility != View.VISIBLE) {
            typing.alpha = 0f
            typing.visible()
            AnimationController.newInstance().alpha(typing, 1f).setDuration(150).start()
          }
          Application.handler?.removeCallbacks(hideTypingRunnable)
          postUI(hideTypingRunnable, 8000L)
        }
      }
    }
  }

  private fun setIcebreakers(response: IcebreakersResponse) {
    // Without a user there is no adapter yet; the cached response is applied once it comes.
    if (response.items.isEmpty() || user == null) {
      return
    }
    // Items are ordered by ascending priority, items without titles are dropped, and each
    // remaining item shows one randomly chosen title.
    val list = response.items
        .sortedBy { it.priority }
        .filter { it.titles.isNotEmpty() }
    chatAdapter.setIcebreakers(list.map { MessageIcebreakerListItem(it.titles.random()) })
  }

  override fun onResume() {
    super.onResume()
    // A MESSAGE_SENT in-app notification is hidden when the chat comes to the front.
    activity(context)?.inAppNotification?.takeIf { it.type == InAppNotificationView.NotificationType.MESSAGE_SENT }
        ?.hide()
    // isFirstOpen stays true until the first pause. Every later resume shows the updating state
    // until notification messagesUpdated clears it.
    if (!isFirstOpen) {
      isUpdating = true
      updateState()
    }
    // Requests the dialog on every resume, which leads to the messagesNewList and messagesUpdated
    // events handled above.
    MessagesController.needDialog(userId)
  }

  override fun onPause() {
    super.onPause()
    // Only the first pause changes the flag; later pauses leave it false.
    if (isFirstOpen) {
      isFirstOpen = false
    }
  }

  override fun onDestroy() {
    // The keyboard is hidden before super.onDestroy tears the fragment down.
    hideKeyboard(this)
    super.onDestroy()
  }

  override fun onItemClick(view: View, position: Int) {
    // Positions without a message, as getMessage returns null, are ignored.
    chatAdapter.getMessage(position)?.let { onMessageClick(it) }
  }

  private fun onMessageClick(message: MessageData) {
    // state 2: the message failed to send
    if (message.messageState == 2) {
      activeMessage = message
      sendMsgErrorDialog.show()
    }
  }

  private val recycler: RecyclerListView by lazy(LazyThreadSafetyMode.NONE) {
    // The first access configures the list: the shared layout manager stacks from the end so the
    // list fills from the bottom, taps go to onItemClick, and a long press copies the message
    // text, or an empty string when there is none.
    requireView().findViewById<RecyclerListView>(R.id.recycler).also { rcv ->
      rcv.layoutManager = chatLayoutManager
      chatLayoutManager.stackFromEnd = true
      rcv.setOnItemClickListener(this)
      rcv.setOnItemLongClickListener(RecyclerListView.OnItemLongClickListener { view, position ->
        chatAdapter.getMessage(position)?.let {
          copyToClipboard(it.text ?: "")
          toast(R.string.toast_copied)
          return@OnItemLongClickListener true
        }
        return@OnItemLongClickListener false
      })
      rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
          // A mostly vertical upward scroll of more than 10 px hides a focused keyboard, at most
          // once per second.
          if (dx == 0 && dy < -10) {
            val time = System.currentTimeMillis()
            if (lastScrollCheckTime + 1000 < time) {
              lastScrollCheckTime = time
              if (emojiInput?.messageInput?.isFocused == true) {
                hideKeyboard(emojiInput.messageInput)
              }
            }
          }
          // load older messages when close to the top
          if (!chatAdapter.isLoadedAllMessages()) {
            // Older messages are requested only when none are loading and the first visible item
            // is at position 5 or above. A firstMessageId of 0 sends no request.
            if (!MessagesController.isLoadingMessages(userId)
                && chatLayoutManager.findFirstVisibleItemPosition() <= 5) {
              val messageId = chatAdapter.firstMessageId
              if (chatAdapter.firstMessageId != 0L) {
                MessagesController.needDialog(userId, messageId)
              }
            }
          }
        }
      })
    }
  }

  /**
   * Built when the fragment is constructed, so the lazy recycler finds it on first access.
   */
  private val chatLayoutManager = LinearLayoutManager(context).apply {
    stackFromEnd = true
  }

  override fun onDestroyView() {
    // The pending hide is cancelled so it cannot touch the label after the view is gone. The
    // observer removals mirror the registrations in onViewAvailable.
    Application.handler?.removeCallbacks(hideTypingRunnable)
    NotificationCenter.removeObserver(this, NotificationCenter.cardUploaded)
    NotificationCenter.removeObserver(this, NotificationCenter.messagesNewState)
    NotificationCenter.removeObserver(this, NotificationCenter.messagesNewList)
    NotificationCenter.removeObserver(this, NotificationCenter.typing)
    NotificationCenter.removeObserver(this, NotificationCenter.imEngineState)
    NotificationCenter.removeObserver(this, NotificationCenter.messagesNewItem)
    NotificationCenter.removeObserver(this, NotificationCenter.messagesUpdated)
    hideKeyboard(emojiInput.messageInput)
    super.onDestroyView()
  }

  private fun updateInputState() {
    with(emojiInput) {
      // The input is plain multi-line text, and earlier click and focus listeners are cleared.
      messageInput.inputType = InputType.TYPE_CLASS_TEXT or
          InputType.TYPE_TEXT_FLAG_MULTI_LINE
      setShowEmojiButton(showEmojiBtn)
      messageInput.setOnClickListener(null)
      messageInput.onFocusChangeListener = null
    }
  }

  private fun sendMessage() {
    // The text is trimmed and blank input is ignored. Resetting lastTypingSendTime lets the next
    // keystroke send a typing event immediately.
    val text = emojiInput.messageInput.text.toString().trim()
    if (text.isNotEmpty()) {
      emojiInput.setText("")
      MessagesController.sendMessage(userId, text)
      lastTypingSendTime = 0
    }
  }

  fun scrollToBottom() {
    // Targets the last adapter position. Errors from the scroll are logged and not rethrown.
    try {
      recycler.smoothScrollToPosition(chatAdapter.itemCount - 1)
    } catch (e: Exception) {
      loge(msg = "Can't scroll to bottom", e = e)
    }
  }

  private fun blockUser() {
    // The complaint is sent with code 1000 and the dialog's id on lifecycleScope, and its errors
    // are swallowed. The dialog is removed locally without waiting for the result, and then the
    // block notification shows.
    lifecycleScope.launch {
      AccountManager.complain(userId, null, MessagesController.getDialogByUserId(userId)?.id, null,
          1000)
          .catch {  }.collect()
    }
    MessagesController.removeDialog(userId)
    val activity = activity(context)
    activity?.showUserBlockNotification()
  }
}
