/*
 * Runs the login screen, which offers phone, Facebook and VK sign-in and turns a provider token
 * plus profile into a LoginInfoContainer for the backend. Facebook either reuses a token that was
 * valid when the fragment was built or goes through LoginManager, whose result comes back through
 * onActivityResult and the registered callback; VK goes through VKAuthDialog and returns under its
 * own request code. Both paths fetch the provider profile, build the container and hand it to
 * login, which finishes the screen on success and opens sign-up on a 401. While a provider is busy
 * its button sits at alpha 0.5 with its progress bar shown, and every failure path puts both back
 * to 1.0 and hidden. Login coroutines are children of one SupervisorJob, cancelled when the view
 * is destroyed.
 */
package cool.blaster.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.AnimatorRes
import androidx.appcompat.widget.AppCompatButton

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import com.google.gson.reflect.TypeToken

import cool.blaster.R
import cool.blaster.api.NetworkModule
import cool.blaster.api.VK
import cool.blaster.api.data.FBUserData
import cool.blaster.api.data.Gender
import cool.blaster.api.data.LoginInfoContainer
import cool.blaster.api.data.VKUser
import cool.blaster.api.data.VKUserResponse
import cool.blaster.api.exceptions.ServerErrorException
import cool.blaster.api.exceptions.UnauthorizedErrorException
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.sendScreenName
import cool.blaster.data.DataModule
import cool.blaster.data.json.JsonSerializer
import cool.blaster.ui.auth.phone.enter.EnterPhoneNumberFragment
import cool.blaster.ui.auth.signup.SignUpFragment
import cool.blaster.ui.terms.TermsFragment
import cool.blaster.ui.widget.VKAuthDialog
import cool.blaster.util.Text
import cool.blaster.util.dp
import cool.blaster.util.isNeedShowVkBtn
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import org.threeten.bp.LocalDate

/**
 * Acts as its own click listener, so onClick dispatches on view id for the close button and the
 * three sign-in buttons.
 */
class LoginFragment : cool.blaster.app.Fragment(), View.OnClickListener {

    companion object {

        /**
         * Takes no arguments, so the fragment carries no state in its arguments bundle.
         */
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    override fun contentResId(): Int {
        return R.layout.fragment_login
    }

    /**
     * SwipeType.NONE, together with the non-swipe animators below, opens and closes this screen
     * without a swipe gesture.
     */
    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.NONE

    @get:AnimatorRes
    override val enterAnimatorResId: Int
        get() = R.anim.screen_enter_non_swipe

    @get:AnimatorRes
    override val exitAnimatorResId: Int
        get() = R.anim.screen_exit_none_swipe

    /**
     * Created on first use, either by registerCallback in onViewAvailable or by onActivityResult,
     * so the manager exists even when no callback was registered.
     */
    private val facebookCallbackManager by lazy { CallbackManager.Factory.create() }
    private var vkAuthDialog: VKAuthDialog? = null
    /**
     * Set once in init and never refreshed, so a token that expires later still counts as valid
     * for this instance.
     */
    private val isFbTokenValid: Boolean
    internal val authHelper by lazy { NetworkModule.authHelper }
    /**
     * A SupervisorJob, so one failed login coroutine does not cancel the parent or later attempts;
     * onDestroyView cancels its children.
     */
    private val loginParentJob = SupervisorJob()

    init {
        // Read at construction, before any view exists.
        val currentAccessToken = AccessToken.getCurrentAccessToken()
        this.isFbTokenValid = currentAccessToken != null && !currentAccessToken.isExpired
    }

    override fun onViewAvailable(
        view: View,
        savedInstanceState: Bundle?
    ) {

        // Top padding keeps the content below the status bar; the bottom gets a fixed 16dp.
        view.setPadding(0, statusBarHeight, 0, dp(16))

        requireView().findViewById<ImageView>(R.id.closeBtn).setOnClickListenerWithLock(this)

        // The Facebook callback is registered only when no valid token existed at construction;
        // otherwise a tap skips LoginManager and goes straight to getFacebookUserInfo.
        if (isFbTokenValid) {
            logd(msg = "User is already logged in with Facebook")
        } else {
            LoginManager.getInstance()
                .registerCallback(facebookCallbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) {
                            logd(msg = "Login to FB has been success")
                            getFacebookUserInfo()
                        }

                        override fun onCancel() {
                            loge(msg = "Can't login with FB. Reason: User canceled auth")
                            // Undoes the busy state set in onClick: the button returns from 0.5 to
                            // full alpha and the progress bar fades over 150 ms, becoming GONE
                            // only after the animation ends.
                            requireView().findViewById<AppCompatButton>(R.id.signInFacebook).alpha =
                                1.0f
                            requireView().findViewById<ProgressBar>(R.id.fbProgress)
                                .takeIf { it.visibility == View.VISIBLE }
                                ?.let { progress ->
                                    AnimationController.newInstance()
                                        .alpha(progress, 0f)
                                        .setDuration(150)
                                        .start { progress.visibility = View.GONE }
                                }
                        }

                        override fun onError(error: FacebookException) {
                            loge(msg = "Can't login with FB. Reason: ", e = error)
                            requireView().findViewById<AppCompatButton>(R.id.signInFacebook).alpha =
                                1.0f
                            requireView().findViewById<ProgressBar>(R.id.fbProgress)
                                .takeIf { it.visibility == View.VISIBLE }
                                ?.let { progress ->
                                    AnimationController.newInstance()
                                        .alpha(progress, 0f)
                                        .setDuration(150)
                                        .start { progress.visibility = View.GONE }
                                }
                            // Unlike cancellation, an error also shows a toast.
                            toast(R.string.toast_error_internal)
                        }
                    })
        }

        // The VK button depends on isNeedShowVkBtn, while both progress bars start hidden so
        // onClick can fade them in from GONE.
        if (isNeedShowVkBtn()) {
            requireView().findViewById<AppCompatButton>(R.id.signInVK).visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatButton>(R.id.signInVK).visibility = View.GONE
        }
        requireView().findViewById<ProgressBar>(R.id.vkProgress).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.fbProgress).visibility = View.GONE

        // All three sign-in buttons route to onClick.
        requireView().findViewById<View>(R.id.signInPhone).setOnClickListenerWithLock(this)
        requireView().findViewById<View>(R.id.signInFacebook).setOnClickListenerWithLock(this)
        requireView().findViewById<View>(R.id.signInVK).setOnClickListenerWithLock(this)

        // LinkMovementMethod is required for the clickable span appended below to receive taps.
        requireView().findViewById<TextView>(R.id.privacyPolicy).movementMethod =
            LinkMovementMethod()
        // Builds the agreement sentence followed by a space and a medium-weight, coloured
        // clickable span that opens TermsFragment with argument 0.
        requireView().findViewById<TextView>(R.id.privacyPolicy).text = TextUtils.concat(
            getString(R.string.signup_agreement),
            " ",
            Text(getString(R.string.agreement_expand)).medium().color(
                getColor(R.color.buttonText)
            ).clickable { _, _, _ ->
                addFragment(TermsFragment.newInstance(0))
            }
        )

        sendScreenName("Login")
    }

    /**
     * Collects authHelper's login flow on the main thread in a Job parented to loginParentJob.
     * Each emitted value finishes the screen. A thrown UnauthorizedErrorException means the
     * backend rejected the login, so the same container goes to sign-up. Any other error resets
     * both providers' UI and picks a toast.
     */
    private fun login(container: LoginInfoContainer) {
        CoroutineScope(Dispatchers.Main + Job(loginParentJob)).launch {
            authHelper.loginUserAndSaveToken(container)
                .catch { exception ->
                    if (exception is UnauthorizedErrorException) {
                        // A 401 leaves the UI reset to openSignUpFragment.
                        loge(msg = "Login wasn't successful. 401")
                        openSignUpFragment(container)
                    } else {
                        loge(msg = "Login wasn't successful")
                        // Both providers are reset because this method cannot tell which one
                        // started the login.
                        requireView().findViewById<AppCompatButton>(R.id.signInVK)?.alpha = 1.0f
                        requireView().findViewById<AppCompatButton>(R.id.signInFacebook)?.alpha = 1.0f
                        requireView().findViewById<ProgressBar>(R.id.vkProgress)?.visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.fbProgress)?.visibility = View.GONE

                        // A ServerErrorException gets its own message; for anything else the
                        // network state decides, e.g. an IOException while offline shows the
                        // connection toast and while online the internal-error toast.
                        if (exception is ServerErrorException) {
                            toast(R.string.card_uploading_error)
                        } else {
                            if (NetworkModule.connectionLifecycle.isNetworkOnline()) {
                                toast(R.string.toast_error_internal)
                            } else {
                                toast(R.string.toast_error_connection)
                            }
                        }
                    }
                }.collect {
                    finish()
                }
        }
    }

    override fun onDestroyView() {
        // Cancelling children before super stops pending logins from calling requireView or finish
        // after the view is gone.
        loginParentJob.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Opens sign-up with the container that got the 401, so sign-up can prefill from the provider
     * profile.
     */
    internal fun openSignUpFragment(container: LoginInfoContainer) {
        addFragment(SignUpFragment.newInstance(container))
        // The VK button is checked first, and the buttons and progress bars are reset only if that
        // lookup finds a view.
        if (requireView().findViewById<AppCompatButton?>(R.id.signInVK) != null) {
            requireView().findViewById<AppCompatButton>(R.id.signInVK).alpha = 1.0f
            requireView().findViewById<AppCompatButton>(R.id.signInFacebook).alpha = 1.0f
            requireView().findViewById<ProgressBar>(R.id.vkProgress).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.fbProgress).visibility = View.GONE
        }
    }

    /**
     * Asks VK for sex, birth date, friends, photos, groups and photo fields. A null response still
     * leads to a login, with a container built from the token and user id alone, so empty profile
     * fields are defaulted.
     */
    private fun getVKUserInfo(vkToken: String, vkUserId: Int, email: String?) {
        VK<VKUserResponse>(vkToken).apply {
            setParam(
                "fields",
                "sex,bdate,friends,photos,groups,has_photo,photo_max"
            )
        }.execute { response ->
            if (response != null) {
                // The email from the auth result is passed into getUser because it comes from the
                // login intent, not from this request.
                logd(msg = "Got vk user info: $response")
                login(
                    createLoginInfoContainer(
                        "vk",
                        vkToken,
                        vkUserId.toString(),
                        user = response.getUser(email)
                    )
                )
            } else {
                loge(msg = "Can't take vk user info")
                login(
                    createLoginInfoContainer(
                        "vk",
                        vkToken,
                        vkUserId.toString()
                    )
                )
            }
        }
    }

    /**
     * Phone sign-in only opens the next screen; Facebook and VK first mark themselves busy.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.closeBtn -> finish()
            R.id.signInPhone -> {
                logEvent("sign_in_tap", "id", "phone")
                addFragment(EnterPhoneNumberFragment.newInstance())
            }
            R.id.signInFacebook -> {
                // The fade-in runs only if the progress bar is not already visible, so repeated
                // taps don't restart it.
                requireView().findViewById<ProgressBar>(R.id.fbProgress)
                    .takeIf { it.visibility != View.VISIBLE }
                    ?.let {
                        it.alpha = 0f
                        it.visibility = View.VISIBLE
                        AnimationController.newInstance()
                            .alpha(it, 1f)
                            .setDuration(150)
                            .start()
                    }
                requireView().findViewById<AppCompatButton>(R.id.signInFacebook).alpha = 0.5f

                // Uses the flag captured at construction, not the token's current state.
                if (isFbTokenValid) {
                    getFacebookUserInfo()
                } else {
                    // Requests profile, birthday, gender and email permissions; the result returns
                    // through onActivityResult and the callback from onViewAvailable.
                    LoginManager.getInstance()
                        .logInWithReadPermissions(
                            this@LoginFragment,
                            listOf("public_profile", "user_birthday", "user_gender", "email")
                        )
                }
                logEvent("sign_in_tap", "id", "facebook")
            }
            R.id.signInVK -> {
                requireView().findViewById<ProgressBar>(R.id.vkProgress)
                    .takeIf { it.visibility != View.VISIBLE }
                    ?.let {
                        it.alpha = 0f
                        it.visibility = View.VISIBLE
                        AnimationController.newInstance()
                            .alpha(it, 1f)
                            .setDuration(150)
                            .start()
                    }
                requireView().findViewById<AppCompatButton>(R.id.signInVK).alpha = 0.5f
                logEvent("sign_in_tap", "id", "vk")
                // The dialog is created once and reused. If VKAuthDialog.login returns null the
                // field stays null and the next tap tries again; an existing dialog is re-shown
                // only when hidden.
                if (vkAuthDialog == null) {
                    vkAuthDialog = VKAuthDialog.login(this)?.apply { show() }
                } else if (vkAuthDialog?.isShowing == false) {
                    vkAuthDialog?.show()
                }
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        logd(msg = "onActivityResult. resultCode: $resultCode; data: ${data?.extras}")
        if (requestCode == VKAuthDialog.VK_LOGIN_REQUEST_CODE) {
            // Success needs RESULT_OK, a non-null intent and an access_token extra; otherwise
            // control goes to the reset branch.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
                // A missing user_id becomes 0, and a null token is passed on as an empty string.
                val vkUserId: Int = data.getIntExtra("user_id", 0)
                val vkToken = data.getStringExtra("access_token")
                val email = data.getStringExtra("email")
                logd(msg = "VK user id: $vkUserId")
                logd(msg = "VK token received: ${vkToken != null}")
                logd(msg = "Email: $email")
                getVKUserInfo(vkToken ?: "", vkUserId, email)

            } else {
                // The reset runs only when the VK button is shown.
                if (isNeedShowVkBtn()) {
                    val vkProgress = requireView().findViewById<ProgressBar?>(R.id.vkProgress)
                    if (vkProgress != null && vkProgress.visibility == View.VISIBLE) {
                        AnimationController.newInstance()
                            .alpha(vkProgress, 0f)
                            .setDuration(150)
                            .start { vkProgress.visibility = View.GONE }
                    }
                    requireView().findViewById<AppCompatButton?>(R.id.signInVK)?.alpha = 1.0f
                }
            }
        } else if (!facebookCallbackManager.onActivityResult(
                requestCode,
                resultCode,
                data
            )
        ) {
            // Reached when the Facebook callback manager did not consume the result, so the
            // Facebook busy state is cleared here and the result is forwarded to super. A consumed
            // result is left to the callback.
            requireView().findViewById<AppCompatButton?>(R.id.signInFacebook)?.alpha = 1.0f
            val fbProgress = requireView().findViewById<ProgressBar?>(R.id.fbProgress)
            if (fbProgress != null && fbProgress.visibility == View.VISIBLE) {
                AnimationController.newInstance()
                    .alpha(fbProgress, 0f)
                    .setDuration(150)
                    .start { fbProgress.visibility = View.GONE }
            }

            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Builds the backend payload from at most one profile source; VK data wins when both are
     * given. With neither, names, email and avatar are empty and gender stays FEMALE.
     */
    private fun createLoginInfoContainer(
        authProvider: String,
        authToken: String,
        authUserId: String,
        user: VKUser? = null,
        data: FBUserData? = null
    ): LoginInfoContainer {
        val firstName: String
        val fullname: String
        var gender: Gender = Gender.FEMALE
        var birthDate: LocalDate? = null
        val email: String
        var avatarUrl: String

        if (user != null) {
            firstName = user.firstName
            fullname = user.getFullname()
            gender = user.getGender()
            birthDate = user.getBirthDate()
            email = user.email.orEmpty()
            // A VK photo URL is used only when the user reports having a photo; otherwise the
            // avatar is an empty string.
            val vkPhoto: String? = if (user.hasPhoto()) {
                user.photo
            } else {
                null
            }

            avatarUrl = vkPhoto ?: ""
        } else if (data != null) {
            firstName = data.firstName.orEmpty()
            fullname = data.name.orEmpty()
            gender = data.gender
            birthDate = data.birthDate
            email = data.email.orEmpty()
            // A missing link anywhere in picture.data.url yields an empty avatar.
            val fbPhoto = data.picture?.data?.url
            avatarUrl = fbPhoto ?: ""
        } else {
            firstName = ""
            fullname = ""
            email = ""
            avatarUrl = ""
        }

        // A missing birth date becomes today minus 18 years, so a profile without a birthday is
        // sent as exactly 18 years old.
        val loginInfoContainer = LoginInfoContainer(
            authProvider,
            authToken,
            authUserId,
            firstName,
            fullname,
            gender,
            birthDate ?: LocalDate.now().minusYears(18),
            email,
            avatarUrl
        )
        loginInfoContainer.toString()
        return loginInfoContainer
    }

    private fun getFacebookUserInfo() {
        // Reads the current token at call time, the one LoginManager just stored or the one found
        // valid in init.
        val currentAccessToken = AccessToken.getCurrentAccessToken()
        // redirect=false makes the picture field return JSON with a URL; the locale parameter
        // requests en_US values.
        GraphRequest(
            currentAccessToken,
            "/${currentAccessToken.userId}?fields=email,name,birthday,gender,first_name,picture.type(large)&redirect=false",
            Bundle(1).apply { putString("locale", "en_US") },
            HttpMethod.GET
        ) { response ->
            if (response != null && response.error == null) {
                // The raw response body is deserialised straight into FBUserData via a TypeToken,
                // and the result is cast as nullable.
                val jsonSerializer: JsonSerializer = DataModule.jsonSerializer
                login(
                    createLoginInfoContainer(
                        "fb",
                        currentAccessToken.token,
                        currentAccessToken.userId,
                        data = jsonSerializer.fromJson(
                            response.rawResponse,
                            object : TypeToken<FBUserData>() {}.type
                        ) as FBUserData?
                    )
                )
            } else {
                // A failed Graph request still attempts login, with only the token and user id
                // filled in.
                login(
                    createLoginInfoContainer(
                        "fb",
                        currentAccessToken.token,
                        currentAccessToken.userId
                    )
                )
                loge(msg = "Can't get user info from FB. Reason: ${response!!.error.errorMessage}")
            }
        }.executeAsync()
    }
}
