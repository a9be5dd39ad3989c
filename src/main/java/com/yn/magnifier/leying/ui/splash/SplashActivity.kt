/*
 * Runs the app's launch screen. It first refreshes the agreement links kept in ConfigStore, then,
 * once the privacy terms are accepted (now or on an earlier launch), plays the animation, requests
 * account keys and schedules the jump to MainActivity. initData chooses between starting the flow
 * at once and showing the privacy dialog; declining closes the screen. startSplashFlow posts
 * goMainTask with a 3000 ms delay, and onDestroy removes it so a screen closed early never opens
 * MainActivity later.
 */
package com.yn.magnifier.leying.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import app.storage.AgreementStorage
import app.repository.common.main.data.source.MainRepository
import core.util.common.ChannelUtil
import app.utils.location.ConfigStore
import app.utils.location.Tracker
import app.vision.api.ServiceModule
import com.airbnb.lottie.LottieAnimationView
import com.ekldld.ckdkks.AppContext
import com.bridavel.kdksw.MainActivity
import com.app.ui.base.BaseActivity2
import com.ny.key.AccountCallBack
import com.ny.key.KeyInfro
import com.yn.magnifier.leying.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity() : BaseActivity2(){
    /**
     * Created without a looper, this handler binds to the thread that creates the activity, the
     * main thread, so goMainTask runs there.
     */
    val handler: Handler = Handler()

    /**
     * 结束页面跳转任务
     */
    val goMainTask: Runnable = Runnable {
        // Records a "goMain" event before leaving the splash screen.
        Tracker.track("splash", "goMain")
        navigateToHome()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initViews() {

    }
    val  mainHandler = Handler(Looper.getMainLooper())
    // 系统调用清理侵入内存资源
    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        // Removing the pending task stops navigateToHome from firing after the activity is gone,
        // for example when the user backs out within the 3 seconds.
        handler.removeCallbacks(goMainTask)
    }
    fun startSplashFlow() {
        //播放动画
        findViewById<LottieAnimationView>(R.id.iv_ani).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.iv_ani).playAnimation()
        requestAccount()
        // The jump happens 3 seconds after the flow starts whether or not the account callback has
        // arrived.
        handler.postDelayed(goMainTask, 3000)
    }

    override fun initData(bundle: Bundle?) {
        showAgreements()
        // A stored acceptance skips the dialog, so only a launch without one shows it.
        if (AgreementStorage.getAgreementStatus()) {
            startSplashFlow()
        } else {
            MainRepository.showPrivacyDialog(this, object : MainRepository.Callback() {
                override fun onAgree() {
                    // Saved before starting the flow so later launches go straight to
                    // startSplashFlow.
                    AgreementStorage.setAgreementStatus(true)
                    AppContext.getInstance().dismissDialog()
                    startSplashFlow()
                }
                override fun onDisagree() {
                    // Declining ends the screen without starting the flow or navigating.
                    finish()
                }
            })

        }
    }

    //更新协议链接
    fun showAgreements() {
        val channel = ChannelUtil.getChannel(this)
        // The "baidu" channel gets four fixed links; every other channel loads them from the
        // server.
        if (channel == "baidu") {
            ConfigStore.put("privacy_agreement", "https://h5.protocol.example/protocol-config/lyfdj/bc57ff7f5e1d488b91f67471ecdf5609.html")
            ConfigStore.put("user_agreement", "https://h5.protocol.example/protocol-config/lyfdj/1b3fa1585ddc41b1a2a217de5a146d3c.html")
            ConfigStore.put("sdk_list_agreement", "https://h5.protocol.example/protocol-config/lyfdj/422d7ea39afe448898c771c2d5652ef5.html")
            ConfigStore.put("detailed_list_agreement", "https://h5.protocol.example/protocol-config/lyfdj/30e43258fc7541edb9b37721a28d9364.html")
        } else {
            // The request runs in a launched coroutine, so showAgreements returns at once and
            // initData does not wait for the links.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val response = ServiceModule(1).getService()
                        .getConfig()
                    try {
                        // Types map as 1 to privacy, 2 to user, 7 to SDK list, 8 to detailed list;
                        // e.g. an item of type 7 writes its protocolUrl under
                        // "sdk_list_agreement". Other types are ignored, and a non-200 reply
                        // leaves every key unchanged.
                        if (response.code == 200 && response.data != null) {
                            response.data?.forEach { item ->
                                if (item?.protocolType == 1) {
                                    ConfigStore.put("privacy_agreement", item.protocolUrl)
                                }
                                if (item?.protocolType == 2) {
                                    ConfigStore.put("user_agreement", item.protocolUrl)
                                }
                                if (item?.protocolType == 7) {
                                    ConfigStore.put("sdk_list_agreement", item.protocolUrl)
                                }
                                if (item?.protocolType == 8) {
                                    ConfigStore.put("detailed_list_agreement", item.protocolUrl)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        return@launch
                    }
                } catch (e: Exception) {
                    // Any failure of the request or parsing ends the coroutine silently, keeping
                    // earlier values.
                    return@launch
                }
            }
        }

    }
    fun requestAccount() {
        KeyInfro.getAcccount("lyfdj", false, "hzyn888", object : AccountCallBack() {
            override fun baiduInfro(appid: String?, key: String?) {
                // The returned id and key are stored under these two keys only when this callback
                // is invoked.
                ConfigStore.put("baidu_ak", appid)
                ConfigStore.put("baidu_sk", key)
            }
        })
    }

    /**
     * 启动应用
     */
    fun navigateToHome() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("tag", "splash")
        startActivity(intent)
        // Finishing removes the splash screen from the back stack so Back does not return to it.
        finish()
    }
}
