/*
 * Lets the user link a phone number, a VK account or a Facebook account to their profile from a
 * bottom sheet. When the view is created, it reads the already linked accounts from AccountManager
 * and sets each button to one of two states: disabled and showing the linked name or number, or
 * enabled with a prompt to link. The VK login result arrives in onActivityResult and then goes
 * through getVKUserInfo. The Facebook login goes through LoginManager and the callbackManager and
 * then through getFacebookUserInfo. Both paths end in linkSocialNetwork, which sends the shared
 * LinkSocialNetworkRequest and refreshes the matching button on success. The phone path instead
 * opens EnterPhoneNumberFragment and dismisses the sheet.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.PhoneNumberUtil

import cool.blaster.R
import cool.blaster.api.NetworkModule
import cool.blaster.api.VK
import cool.blaster.api.data.FBUserData
import cool.blaster.api.data.Gender
import cool.blaster.api.data.LinkAccountRequestData
import cool.blaster.api.data.LinkedAccount
import cool.blaster.api.data.SocialNetworkType
import cool.blaster.api.data.ThirdPartyAccountMetaData
import cool.blaster.api.data.VKUser
import cool.blaster.api.data.VKUserResponse
import cool.blaster.api.method.LinkSocialNetworkRequest
import cool.blaster.app.AccountManager
import cool.blaster.data.DataModule
import cool.blaster.ui.auth.phone.enter.EnterPhoneNumberFragment
import cool.blaster.ui.widget.BottomSheetBgDrawable
import cool.blaster.ui.widget.VKAuthDialog
import cool.blaster.util.activity
import cool.blaster.util.isNeedShowVkBtn
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast

import kotlinx.android.synthetic.main.fragment_auth_connections.*

import org.threeten.bp.LocalDate

class AuthConnectBottomSheet : BottomSheetDialogFragment() {

  private val phoneUtil by lazy { PhoneNumberUtil.getInstance() }

  private val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

  private val linkSocialNetworkRequest = LinkSocialNetworkRequest()

  /**
   * Evaluated once, when the fragment is constructed: it is true only if a current token exists
   * and is not expired, and a missing token gives false. A login made later does not change it.
   */
  private val isFbTokenValid = AccessToken.getCurrentAccessToken()?.isExpired == false

  private var vkAuthDialog: VKAuthDialog? = null
  /**
   * A null value in these three fields means the account type is not linked yet. They are filled
   * from AccountManager in onViewCreated, and vkName and fbName are set again after a successful
   * link.
   */
  private var phoneOrNull: String? = null
  private var vkName: String? = null
  private var fbName: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BottomSheet)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Makes the bottom sheet container transparent, so the BottomSheetBgDrawable set on the
    // inflated view in onViewCreated is the background that shows.
    view?.parent.let {
      (it as View).setBackgroundResource(android.R.color.transparent)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ) = inflater.inflate(R.layout.fragment_auth_connections, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    view.background = BottomSheetBgDrawable()
    phoneOrNull = AccountManager.user.findLinkedAccountByType(SocialNetworkType.PHONE)?.phone
    vkName = AccountManager.user.findLinkedAccountByType(SocialNetworkType.VK)?.originalName
    fbName = AccountManager.user.findLinkedAccountByType(SocialNetworkType.FACEBOOK)?.originalName
    updatePhoneBtn()
    updateVkBtn()
    updateFbBtn()

    // The login callback is registered only when Facebook is not linked and there is no valid
    // token. With a valid token, connectFb skips the login and goes straight to
    // getFacebookUserInfo.
    if (fbName == null) {
      if (isFbTokenValid) {
        logd(message = "User is already logged in with Facebook")
      } else {
        LoginManager.getInstance().registerCallback(
          callbackManager,
          object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {
              logd(message = "Login to FB has been success")
              getFacebookUserInfo()
            }

            override fun onCancel() {
              loge(message = "Can't login with FB. Reason: User canceled auth")
            }

            override fun onError(exception: FacebookException) {
              loge(message = "Can't login with FB. Reason: ", throwable = exception)
              toast(R.string.toast_error_internal)
            }
          }
        )
      }
    }

    connectPhoneBtn.setOnClickListenerWithLock { connectPhone() }
    connectVKBtn.setOnClickListenerWithLock { connectVk() }
    connectFBBtn.setOnClickListenerWithLock { connectFb() }
  }

  /**
   * Builds the link payload from vkData if it is given, otherwise from fbData. When neither is
   * given, the payload keeps empty strings, Gender.MALE and a null birth date, and only the token
   * and social id carry real data.
   */
  private fun linkSocialNetwork(type: SocialNetworkType, token: String, userId: String,
                                vkData: VKUser? = null, fbData: FBUserData? = null) {
    var fullname = ""
    var gender = Gender.MALE
    var birthDate: LocalDate? = null
    var photo = ""
    var email = ""

    // The lambda ends in an assignment, so run returns Unit rather than null. The fbData branch
    // after the elvis operator therefore runs only when vkData itself is null.
    vkData?.run {
      fullname = this.getFullname()
      gender = this.getGender()
      birthDate = this.getBirthDate()
      // The VK photo is kept only when hasPhoto() is true, otherwise an empty string is sent.
      photo = this.photo.takeIf { hasPhoto() } ?: ""
      email = this.email ?: ""

    } ?: fbData?.run {
      fullname = this.name ?: ""
      gender = this.gender
      birthDate = this.birthDate
      photo = this.picture?.data?.url ?: ""
      email = this.email ?: ""
    }

    val data = LinkAccountRequestData(
      socialNetworkType = type,
      token = token,
      socialId = userId,
      metaData = ThirdPartyAccountMetaData(fullname, gender, birthDate, photo, email)
    )

    logd(message = "Linked data: $data")
    // Called before the request runs, so it happens whether or not the link succeeds, and with an
    // empty string when no profile email was found.
    NetworkModule.authHelper.sendEmailToAnalytics(email)

    linkSocialNetworkRequest.setParam(data)
    // A null error means success. The account is then recorded locally under fullname, and the
    // button is disabled and shows that name.
    linkSocialNetworkRequest.executeUI { _, e ->
      if (e == null) {
        AccountManager.addLinkedAccount(
          LinkedAccount(type, fullname)
        )

        when (type) {
          SocialNetworkType.VK -> {
            vkName = fullname
            // Views are touched only while the fragment is resumed. Otherwise only the field
            // changes, and onViewCreated rebuilds the buttons from AccountManager the next time
            // the view is created.
            if (isResumed) updateVkBtn()
          }

          SocialNetworkType.FACEBOOK -> {
            fbName = fullname
            if (isResumed) updateFbBtn()
          }

          else -> {}
        }
      } else {
        // The HTTP code picks the message: 400 shows the another-account notice, 500 or 503 shows
        // the uploading error, and any other code, such as 401, shows the internal error.
        when {
          e.httpCode == 400 -> toast(R.string.notif_connection_err_another_acc)
          e.httpCode >= 500 -> toast(R.string.card_uploading_error)
          else -> toast(R.string.toast_error_internal)
        }
      }
    }
  }

  private fun updateVkBtn() {
    // The VK button is hidden only when isNeedShowVkBtn() is false and VK is not linked, so an
    // already linked VK account is always shown.
    if (!isNeedShowVkBtn() && vkName == null) {
      connectVKBtn.visibility = View.GONE
      return
    }

    if (vkName != null) {
      connectVKBtn.isEnabled = false
      connectVKBtn.text = vkName
    } else {
      connectVKBtn.isEnabled = true
      connectVKBtn.text = getString(R.string.settings_account_link_vk)
    }
  }

  private fun updatePhoneBtn() {
    if (!phoneOrNull.isNullOrEmpty()) {
      connectPhoneBtn.isEnabled = false
      // Because the default region is null, the stored number must be in international form with a
      // leading plus. PhoneNumberUtil.parse throws NumberParseException for any other form.
      val numberProto = phoneUtil.parse(phoneOrNull, null)
      val phoneNumberString = phoneUtil.format(
        numberProto,
        PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
      )
      connectPhoneBtn.text = phoneNumberString
    } else {
      connectPhoneBtn.isEnabled = true
      connectPhoneBtn.text = getString(R.string.settings_account_link_phone)
    }
  }

  private fun updateFbBtn() {
    if (fbName != null) {
      connectFBBtn.isEnabled = false
      connectFBBtn.text = fbName
    } else {
      connectFBBtn.isEnabled = true
      connectFBBtn.text = getString(R.string.settings_account_link_fb)
    }
  }

  private fun connectPhone() {
    // Acts only when no phone is linked and no link request is in flight. It then pushes the phone
    // entry screen onto the activity and closes this sheet.
    if (phoneOrNull.isNullOrEmpty() && !linkSocialNetworkRequest.isActive()) {
      context?.activity()?.addFragment(EnterPhoneNumberFragment.newInstance())
      dismiss()
    }
  }

  private fun connectVk() {
    if (vkName == null && !linkSocialNetworkRequest.isActive()) {
      // The dialog is created once and reused on later taps. If login returns null, the field
      // stays null and the next tap tries to create it again.
      if (vkAuthDialog == null) {
        vkAuthDialog = VKAuthDialog.login(this)?.apply { show() }
      } else if (!vkAuthDialog!!.isShowing) {
        vkAuthDialog?.show()
      }
    }
  }

  private fun connectFb() {
    if (fbName == null && !linkSocialNetworkRequest.isActive()) {
      // Uses the token state captured at construction. Otherwise it starts a login whose result
      // reaches onActivityResult, then the callbackManager, then onSuccess, which calls
      // getFacebookUserInfo.
      if (isFbTokenValid) {
        getFacebookUserInfo()
      } else {
        LoginManager.getInstance().logInWithReadPermissions(this, listOf(
          "public_profile",
          "user_birthday",
          "user_gender",
          "email"
        ))
      }
    }
  }

  private fun getVKUserInfo(vkToken: String, vkUserId: Int, email: String?) {
    val vkRequest = VK<VKUserResponse>(vkToken)
    // Asks VK for the sex and birth date fields in addition to the default user fields.
    vkRequest.setParam("fields", "sex,bdate")

    vkRequest.execute { response ->
      if (response != null) {

        logd(message = "Got vk user info: $response")
        val type = SocialNetworkType.VK

        // If the profile fetch fails, the link still goes ahead in the else branch with only the
        // token and the user id.
        linkSocialNetwork(type, vkToken, vkUserId.toString(), vkData = response.getUser(email))
      } else {
        loge(message = "Can't take vk user info")
        linkSocialNetwork(SocialNetworkType.VK, vkToken, vkUserId.toString())
      }
    }
  }

  private fun getFacebookUserInfo() {
    val token = AccessToken.getCurrentAccessToken()

    // Builds a Graph API path for the token owner's own node and lists the profile fields to
    // return.
    val path = "/${token.userId}" +
      "?fields=email,name,birthday,gender,first_name"

    val parameters = Bundle(1)
    // The locale parameter asks for Graph API values in English.
    parameters.putString("locale", "en_US")

    val request = GraphRequest(token, path, parameters, HttpMethod.GET, GraphRequest.Callback { response ->
      if (response != null && response.error == null) {
        linkSocialNetwork(
          type = SocialNetworkType.FACEBOOK,
          token = token.token,
          userId = token.userId,
          fbData = DataModule.jsonSerializer.fromJson(response.rawResponse,
            object : TypeToken<FBUserData>() {}.type),
        )
      } else {
        // Without profile data the account is still linked, with empty metadata.
        linkSocialNetwork(
          type = SocialNetworkType.FACEBOOK,
          token = token.token,
          userId = token.userId,
        )
        loge(message = "Can't get user info from FB. Reason: ${response.error.errorMessage}")
      }
    })
    request.executeAsync()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    logd(message = "onActivityResult")

    // Any code other than VK_LOGIN_REQUEST_CODE goes to the Facebook callbackManager first, and
    // only unhandled results reach super.
    when (requestCode) {
      // Result of the VK login dialog
      VKAuthDialog.VK_LOGIN_REQUEST_CODE -> {
        // Only a successful VK result that carries an access token starts a link. Cancelled or
        // incomplete results are dropped without a message.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.hasExtra("access_token")) {
          // A missing user_id extra falls back to 0.
          val vkUserId = intent.getIntExtra("user_id", 0)
          val vkToken = intent.getStringExtra("access_token")
            ?: ""
          val vkEmail = intent.getStringExtra("email")
          logd(message = "VK user id: $vkUserId")
          logd(message = "Email: $vkEmail")
          getVKUserInfo(vkToken, vkUserId, vkEmail)
        }
      }

      else -> if (!callbackManager.onActivityResult(requestCode, resultCode, intent)) {
        super.onActivityResult(requestCode, resultCode, intent)
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
