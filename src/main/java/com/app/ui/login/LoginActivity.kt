/*
 * Drives a phone-number and SMS-code login screen. initView wires the views: an agreement checkbox
 * with clickable agreement links, a get-code button that asks the view model to send an SMS and
 * starts a once-per-second countdown on the main-thread handler, and a login button that checks
 * consent, phone, code and network before submitting. Login goes straight to submitLogin when a
 * login_token is stored; otherwise fetchToken first registers a tourist to obtain one. Results
 * come back through LiveData observers into companion-object handlers, which save the login state
 * and finish with result 200, or refetch the token when the error reports it expired.
 */
package com.app.ui.login

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.welbeno.scan.base.BaseActivity
import app.data.modules.LoginViewModel
import com.data.model.LoginEvent
import com.recognition.model.LoginResult
import com.widget.text.AgreementSpanBuilder
import com.yn.magnifier.leying.R
import core.common.util.ReqUtil
import app.utils.location.ConfigStore as SpStorage
import core.common.util.StatusBarHelper
import common.util.tools.ToastUtil as ToastUtils
import core.common.util.TopPermissionDialog
import app.util.common.ClickBinder as ViewClickBinder
import app.vision.api.ServiceModule
import core.text.util.PhoneUtils
import core.web.common.page.WebActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.getViewModel

class LoginActivity : BaseActivity<LoginViewModel>() {
    /**
     * Message what code the countdown handler reacts to; messages with any other what are ignored.
     */
    val COUNTDOWN_WHAT = 1
    /**
     * Seconds left on the SMS countdown; reset to 60 before each send and decremented before
     * display, so the first label shown reads 59s.
     */
    var countDown = 60
    
    /**
     * Gates the get-code button rather than login: false while the countdown runs, true again once
     * it reaches zero.
     */
    var canClickLogin = true
    
    /**
     * Assigned in the init block, so it exists before initView runs; onDestroy clears its pending
     * messages.
     */
    private lateinit var handler: Handler
    /**
     * 当前界面的布局Id
     *
     * @return 界面布局ID
     */
    override fun getLayoutId(): Int {
        return 2131427381
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Sets a first-run flag in the preference store as soon as the screen is built; onPause
        // sets the separate "isFirst" flag.
        SpStorage.put("isFirst3", true)
        StatusBarHelper.adjustTop(
            this,
            findViewById(R.id.rl_top) as RelativeLayout
        )
        StatusBarHelper.init(this)

        // Unregistered in onDestroy; EventBus rejects a subscriber class without a @Subscribe
        // method, which onEvent supplies.
        EventBus.getDefault().register(this)
        
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClicked(this,it) }
        findViewById<TextView>(R.id.tv_title).visibility = View.GONE

        // 同意协议选择框
        findViewById<ImageView>(R.id.iv_select_agree).isSelected = false
        
        val spannableBuilder = AgreementSpanBuilder.create(findViewById<TextView>(R.id.tv_agreement))
        spannableBuilder.append("登录即表示同意")
        spannableBuilder.append("《用户协议》")
        spannableBuilder.setColor(Color.parseColor("#00D3E3"))
        spannableBuilder.setClickSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens the user agreement in the web page activity, keyed by "user_agreement"
                // with its title.
                WebActivity.start(
                    this@LoginActivity,
                    "user_agreement",
                    "用户协议",
                    1
                )
            }

            // Runs when the span is drawn: after the default link styling, it sets the paint to
            // the accent colour resource and turns off the default underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(com.baidu.ocr.ui.R.color.colorAccent)
                ds.isUnderlineText = false // 不显示下划线
            }
        })
        spannableBuilder.append("和")
        spannableBuilder.append("《隐私政策》")
        spannableBuilder.setColor(Color.parseColor("#00D3E3"))
        spannableBuilder.setClickSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Same as the agreement link, but keyed by "privacy_agreement".
                WebActivity.start(
                    this@LoginActivity,
                    "privacy_agreement",
                    "隐私政策",
                    1
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(com.baidu.ocr.ui.R.color.colorAccent)
                ds.isUnderlineText = false // 不显示下划线
            }
        })
         spannableBuilder.build()
        findViewById<ImageView>(R.id.iv_select_agree).setOnClickListener { onAgreementToggle(this,it) }
        
        // 获取验证码
        ViewClickBinder.bind(findViewById<TextView>(R.id.tv_get_sms), object : ViewClickBinder.Callback {
            override fun onClick() {
                // Connectivity is checked first, so nothing is sent and the countdown does not
                // start while offline.
                if(!TopPermissionDialog.isNetworkAvailable()){
                    ToastUtils.showShort("网络请求错误，请检查网络状态")
                    return
                }
                // Requires exactly 11 characters and PhoneUtils validation; a 10-digit entry falls
                // to the else branch and shows the invalid-number toast.
                if (findViewById<EditText>(R.id.et_phone).text.length ==11 && PhoneUtils.isValidPhone(findViewById<EditText>(R.id.et_phone).text.toString())) {
                    // While a countdown runs, taps return silently, so no further SMS requests go
                    // out until it ends.
                    if (!canClickLogin) {
                        return
                    }

                    val params = LinkedHashMap<String, Any>()
                    params["reqAppSource"] = "lyfdj"
                    // The device ID and app source go in the params map; the phone and the "login"
                    // scene string are passed as separate arguments.
                    params["deviceId"] = ReqUtil.getUniqueDeviceId()
                    viewModel.sendSms(
                        params,
                        findViewById<EditText>(R.id.et_phone).text.toString(),
                        "login"
                    )

                    // The countdown starts as soon as the request is handed to the view model,
                    // without waiting for smsLiveData to confirm the send.
                    countDown = 60
                    getTimerHandler(this@LoginActivity).sendEmptyMessage(COUNTDOWN_WHAT)
                    // Moves focus to the code field so the user can type the code next.
                    findViewById<EditText>(R.id.et_sms).requestFocus()
                }else{
                    ToastUtils.showShort("请输入正确的手机号码")
                }

            }

        })
        // 登录按钮
        ViewClickBinder.bind(findViewById<TextView>(R.id.tv_btn), object : ViewClickBinder.Callback {
            override fun onClick() {
                // Checks run in the order agreement, phone, code length, network; the first
                // failure shows its toast and stops.
                if (!isAgreementChecked()) {
                    return
                }
                if (findViewById<EditText>(R.id.et_phone).text.length !=11 || !PhoneUtils.isValidPhone(findViewById<EditText>(R.id.et_phone).text.toString())) {
                    ToastUtils.showShort("请输入正确的手机号码")
                    return
                }
                // Only the length is checked here: any 4 characters pass.
                if (findViewById<EditText>(R.id.et_sms).text.length !=4) {
                    ToastUtils.showShort("请输入正确的验证码")
                    return
                }
                if(!TopPermissionDialog.isNetworkAvailable()){
                    ToastUtils.showShort("网络请求错误，请检查网络状态")
                    return
                }
                // A missing or empty stored token routes through fetchToken, which saves a new
                // token and then submits; otherwise login is submitted with the stored token.
                val token=SpStorage.getString("login_token")
                if(token.isNullOrEmpty()){
                    onFetchTokenRequested(this@LoginActivity)
                }else{
                    onLoginSubmit(this@LoginActivity)
                }
            }
        })
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Both fields call updateLoginButton on every change, so the login button tracks
            // whether both inputs currently pass its checks.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged(this@LoginActivity)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        findViewById<EditText>(R.id.et_sms).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputChanged(this@LoginActivity)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Passing null removes every pending countdown message, so no tick touches the views after
        // destruction.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        SpStorage.put("isFirst",true)
    }

    override fun onInitData() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
    }

    // 提交登录
    private fun submitLogin() {

        // Sends the device ID under both deviceId and reqimei, adding the stored token only when
        // one is present.
        val params = LinkedHashMap<String, Any>()
        params["deviceId"] = ReqUtil.getUniqueDeviceId()
        params["reqAppSource"] = "lyfdj"
        params["reqimei"] = ReqUtil.getUniqueDeviceId()
        val token=SpStorage.getString("login_token")
        if(!token.isNullOrEmpty()){
            params["token"] = SpStorage.getString("login_token")

        }

        // The outcome arrives asynchronously through loginResult or errorLiveData, both observed
        // in observeViewModel.
        viewModel.loginByPhone(
            params,
            findViewById<EditText>(R.id.et_phone).text.toString(),
            findViewById<EditText>(R.id.et_sms).text.toString()
        )
    }

    // 获取 token，成功后提交登录
    private fun fetchToken() {

        // This request uses the key appSource, whereas the SMS and login requests use
        // reqAppSource.
        val params = LinkedHashMap<String, Any>()
        params["appSource"] = "lyfdj"
        params["reqimei"] = ReqUtil.getUniqueDeviceId()
        val token=SpStorage.getString("login_token")
        if(!token.isNullOrEmpty()){
            params["token"] = SpStorage.getString("login_token")
        }
        // The request runs on the IO dispatcher so the network call stays off the main thread;
        // the login is submitted, or the failure shown, back on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Registers a tourist, passing the device ID both inside the params and as its own
                // argument.
                val response = ServiceModule(1).getService().registerTourist(
                    params,
                    ReqUtil.getUniqueDeviceId()
                )
                // Only a 200 code with data stores the new token and submits the login; any other
                // response ends here with no message shown.
                if (response.code == 200 && response.data != null) {
                    SpStorage.put("login_token", response.data.token)
                    withContext(Dispatchers.Main) { onLoginSubmit(this@LoginActivity) }
                }

            } catch (e: Exception) {
                // Any exception, network-related or not, is reported with the same network-error
                // toast.
                withContext(Dispatchers.Main) { ToastUtils.showShort("网络请求错误，请检查网络状态") }
            }
        }
    }
    companion object {
        /**
         * A null result is ignored. On success, the token, a logged-in flag and the trimmed phone
         * are saved before the event is posted, so subscribers reading storage see the new state;
         * the activity then returns result code 200 and closes.
         */
        fun onLoginResult(activity: LoginActivity,loginInfo: LoginResult?) {
           if (loginInfo!=null) {
               SpStorage.put("login_token", loginInfo.token)

               SpStorage.put("is_login", true)
               SpStorage.put("login_phone", activity.findViewById<EditText>(R.id.et_phone).text.toString().trim())

               EventBus.getDefault().post(LoginEvent("isLogin"))
               activity.setResult(200)
               activity.finish()
            }

        }

        fun onLoginSubmit(activity: LoginActivity) {
            activity.submitLogin()
        }
        fun onBackClicked(activity: LoginActivity,v: View) {
            activity.finish()
        }

        /**
         * The reply content is not read; every emission shows the success toast.
         */
        fun onSmsSent(reply: Any?) {
            ToastUtils.showShort("短信发送成功")
        }

        /**
         * An error containing the expired-token text calls fetchToken, which saves a new token and
         * resubmits the login; any other non-empty message is shown as a toast, and null or empty
         * is ignored.
         */
        fun onLoginError(activity: LoginActivity,message: String?) {
            if(!message.isNullOrEmpty()){
                if(message.contains("token过期")){
                    activity.fetchToken()
                    return

                }
            }
            if(!message.isNullOrEmpty()) {
                ToastUtils.showShort("" + message)

            }
        }

        fun onFetchTokenRequested(activity: LoginActivity) {
            activity.fetchToken()
        }

        fun onAgreementToggle(activity: LoginActivity,v: View) {
            // The v argument is not used; the checkbox is looked up again by ID and its selected
            // state inverted.
            val isSelected = activity.findViewById<ImageView>(R.id.iv_select_agree).isSelected
            activity.findViewById<ImageView>(R.id.iv_select_agree).isSelected = !isSelected
        }

        fun getTimerHandler(activity: LoginActivity): Handler {
            // Gives companion code access to the activity's private handler.
            return activity.handler
        }

        fun onInputChanged(activity: LoginActivity) {
            activity.updateLoginButton()
        }
    }

    /**
     * Shows the agreement-required toast itself when unchecked, so callers only need to return on
     * false.
     */
    fun isAgreementChecked(): Boolean {
        if (findViewById<ImageView>(R.id.iv_select_agree).isSelected) {
            return true
        } else {
            ToastUtils.showShort("登录需要同意用户协议")
        }
        return false
    }

    private fun updateLoginButton() {
        val phoneNumber = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        val verificationCode = findViewById<EditText>(R.id.et_sms).text.toString().trim()

        // Same rules as the login click: 11 characters passing PhoneUtils and a 4-character code;
        // a valid phone with only "12" typed leaves the button disabled.
        val isPhoneValid = phoneNumber.length == 11 && PhoneUtils.isValidPhone(phoneNumber)
        val isCodeValid = verificationCode.length == 4

        findViewById<TextView>(R.id.tv_btn).isEnabled = isPhoneValid && isCodeValid
    }

    /**
     * 配置ViewModel
     */
    override fun createViewModel(): LoginViewModel {
        return getViewModel<LoginViewModel>()
    }

    /**
     * 监听绑定数据
     */
    override fun observeViewModel() {
        // Each LiveData is routed to its companion handler; the observers follow this activity's
        // lifecycle and stop after it is destroyed.
        viewModel.loginResult.observe(this,  {LoginActivity.onLoginResult(this, it) })
        viewModel.errorLiveData.observe(this, {  LoginActivity.onLoginError(this, it)})
        viewModel.smsLiveData.observe(this,  {LoginActivity.onSmsSent(it) })
    }

    /**
     * Runs during construction, before any lifecycle callback, so handler is ready for the first
     * get-code tap; on the main looper, handleMessage may update views directly.
     */
    init {
        // 验证码倒计时
        handler = object : Handler(Looper.getMainLooper()) {

            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    COUNTDOWN_WHAT -> {
                        // Each tick decrements first, then either reschedules itself one second
                        // later and shows the remaining seconds in grey, or at zero re-enables the
                        // button. Starting at 60, ticks show 59s down to 1s, and the 60th tick,
                        // about 59 seconds after the first, resets the label.
                        countDown--
                        if (countDown > 0) {
                            canClickLogin = false
                            sendEmptyMessageDelayed(
                                COUNTDOWN_WHAT,
                                1000
                            )
                            findViewById<TextView>(R.id.tv_get_sms).text =
                                "重新获取（${countDown}s）"
                            findViewById<TextView>(R.id.tv_get_sms)
                                .setTextColor(Color.parseColor("#999999"))
                        } else {
                            canClickLogin = true
                            // Drops any queued tick so the countdown cannot continue past zero.
                            removeCallbacksAndMessages(null)
                            findViewById<TextView>(R.id.tv_get_sms).text = "重新获取"
                            findViewById<TextView>(R.id.tv_get_sms).setTextColor(Color.parseColor("#00D3E3"))
                        }
                    }

                    else -> {}
                }
            }
        }

    }
}
