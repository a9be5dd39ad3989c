/*
 * Builds the account and settings screen: a login header, a privacy checkbox, and a four-column
 * grid of menu entries that open agreement pages, other screens, a remote version check, and flows
 * for revoking the agreement or cancelling the account. Login state lives in the ConfigStore keys
 * is_login, login_token and login_phone, and updateLoginView reads them again whenever a tap or a
 * login result may have changed them. Confirming a revocation or a cancellation posts exitRunnable
 * on delayHandler with a three-second delay, and logout then clears stored login and agreement
 * state before leaving the app. versionJob is kept so that a new check or onDestroy can cancel one
 * still running.
 */
package com.app.module.mine

import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.app.ui.login.LoginActivity
import com.app.ui.base.BaseActivity2
import com.recognition.model.ConfigInfoRequest as ConfigRequest
import com.data.bean.MenuItem
import com.data.bean.VersionConfig
import com.yn.magnifier.leying.R

import app.utils.location.ConfigStore as SpStorage
import core.util.common.PermissionHelper
import app.util.common.ClickBinder
import core.common.util.StatusBarHelper as UiHelper
import core.util.common.ChannelUtil
import core.util.common.LogoutHelper
import common.util.tools.ToastUtil as ToastUtils
import core.util.common.VersionCompare
import core.util.common.AppVersion
import core.data.common.CountdownListener
import app.storage.AgreementStorage
import core.ui.common.AccountDialog
import core.ui.common.VersionHolder
import core.ui.common.CancelHolder
import core.ext.common.MainRepository
import core.web.common.page.WebActivity
import app.vision.api.ServiceModule as ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity

class AccountActivity : BaseActivity2() {
    /**
     * Assigned in initView before initMenuItems runs, so initMenuItems can hand it the list; any
     * earlier access throws.
     */
    private lateinit var menuAdapter: MineAdapter
    private var menuItems: MutableList<MenuItem> = ArrayList()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The three dialogs are created on first use and reused afterwards, and each gets a fresh
     * completion callback just before it is shown.
     */
    private var cancelAgreementDialogHolder: CancelHolder? = null
    private var logoutDialog: AccountDialog? = null
    private var accountDialog: AccountDialog? = null
    private var versionDialog: VersionHolder? = null
    private var versionJob: Job? = null
    
    /**
     * In the code here, only exitRunnable is posted on this handler.
     */
    private var delayHandler = Handler(Looper.getMainLooper())
    private val exitRunnable = Runnable { 
        logout()
    }

    /**
     * Clearing the handler first means a second queued exit can't run again. If both revocation
     * and cancellation are confirmed within three seconds, two exitRunnables are queued, and the
     * first to run removes the other.
     */
    private fun logout() {
        delayHandler.removeCallbacksAndMessages(null)
        SpStorage.put("is_login", false)
        SpStorage.put("login_token", "")
        SpStorage.put("login_phone", "")
        // 注销后重置协议状态为未勾选
        AgreementStorage.setAgreementStatus(false)
        // The checkbox state is also cleared in the shared service, so the checkbox starts
        // unchecked the next time it is shown.
        CountdownListener.getService().setChecked(false)
        LogoutHelper.onLogout()
        // Called last, so the stored values above are written before the app exits.
        PermissionHelper.getInstance().exitApp()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account
    }

    override fun initView(savedInstanceState: Bundle?) {
        SpStorage.put("isFirst3", true)
        UiHelper.setup(this@AccountActivity, findViewById<LinearLayout>(R.id.rl_pro_top))
        UiHelper.setStatusBarDark(this@AccountActivity, false)
        
        // 设置隐私协议勾选状态
        val checkBtn = findViewById<ImageButton>(R.id.iv_check)
        // The checkbox starts from the service's saved flag, and each tap below writes the new
        // state back to it.
        checkBtn.isSelected = CountdownListener.getService().isChecked
    
        // 添加点击事件，实现隐私协议勾选状态切换
        MainRepository.clickWithTrigger(findViewById<ImageButton>(R.id.iv_check)) {
            // 切换选中状态
            findViewById<ImageButton>(R.id.iv_check).isSelected = !findViewById<ImageButton>(R.id.iv_check).isSelected
        
            // 保存勾选状态
            CountdownListener.getService().setChecked(findViewById<ImageButton>(R.id.iv_check).isSelected)
        }
    
        // 初始化菜单项
        menuAdapter = MineAdapter()
        val rvService: RecyclerView = findViewById<RecyclerView>(R.id.rv_service)
        // Four columns: nine menu entries take rows of 4, 4 and 1; eight take two full rows.
        rvService.layoutManager = GridLayoutManager(this@AccountActivity, 4)
        
        rvService.adapter = menuAdapter
        
        // Runs after the adapter is attached, so setNewData reaches a RecyclerView that is already
        // bound.
        initMenuItems()
        // 初始化视图
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // 设置备案号点击事件
        findViewById<TextView>(R.id.tv_beian).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        // A single-click binding on the whole row opens the filing-number page in WebActivity
        // under the title 备案.
        ClickBinder.setOnSingleClick(findViewById<LinearLayout>(R.id.ll_beian), object : ClickBinder.Callback {
            override fun onComplete() {
                WebActivity.openUrl(this@AccountActivity, "https://beian.miit.gov.cn/#/Integrated/recordQuery", "备案")
            }
        })
        setupViews()
    }

    private fun setupViews() {
        updateLoginView()

        val tvLogout = findViewById<AppCompatTextView>(R.id.tv_logout)
        ClickBinder.setOnSingleClick(tvLogout, object : ClickBinder.Callback {
            override fun onComplete() {
                // This branch only clears the three login keys and redraws the header. Unlike
                // logout(), it keeps the agreement state and the app keeps running.
                if (MainRepository.isLoggedIn()) {
                    // 1. 更新登录状态
                    SpStorage.put("is_login", false)
                    // 2. 清除本地登录相关存储
                    SpStorage.put("login_token", "")
                    SpStorage.put("login_phone", "")
                    // 3. 更新UI显示
                    updateLoginView()
                } else {
                    // 未登录时跳转到登录页面
                    val intentLogin = Intent(this@AccountActivity, LoginActivity::class.java)
                    // Request code 100 is matched in onActivityResult, and the header is redrawn
                    // only when LoginActivity returns result code 200.
                    startActivityForResult(intentLogin, 100)
                }
            }
        })

        val imPhoto = findViewById<ImageView>(R.id.im_photo)
        ClickBinder.setOnSingleClick(imPhoto, object : ClickBinder.Callback {
            override fun onComplete() {
                // The avatar acts only while logged out; once logged in, a tap does nothing.
                if (!MainRepository.isLoggedIn()) {
                    val intentLogin = Intent(this@AccountActivity, LoginActivity::class.java)
                    startActivityForResult(intentLogin, 100)
                }
            }
        })
    }

    /**
     * 更新登录视图
     */
    private fun updateLoginView() {
        // The logout text is shown only while logged in, which keeps its click handler mostly on
        // the logout branch.
        if (MainRepository.isLoggedIn()) {
            // 获取注销按钮
            val tvLogout = findViewById<AppCompatTextView>(R.id.tv_logout)
            tvLogout.visibility = View.VISIBLE
            // 获取手机号
            if (!SpStorage.getString("login_phone").isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_phone).text =
                    MainRepository.maskPhone(SpStorage.getString("login_phone"))
            }
        } else {
            // 未登录状态,显示默认提示
            findViewById<TextView>(R.id.tv_phone).text = "点击头像登录"
            // 获取注销按钮
            val tvLogout = findViewById<AppCompatTextView>(R.id.tv_logout)
            tvLogout.visibility = View.GONE
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun initData() {

    }

    /**
     * 显示注销弹框
     */
    private fun showLogoutDialog() {
        // Reached only from the cancellation dialog's completion callback, as the second step of
        // the cancellation flow.
        if (logoutDialog == null) {
            logoutDialog = AccountDialog(this@AccountActivity,1)
        }
        logoutDialog!!.setOnDismissListener(object : AccountDialog.Callback {
            override fun onComplete() {
                Toast.makeText(this@AccountActivity, "已注销，3s后将自动退出应用", Toast.LENGTH_SHORT).show()
                // Same three-second exit as agreement revocation; the toast text tells the user
                // about the delay.
                delayHandler.postDelayed(exitRunnable, 3000)
            }
        })
        logoutDialog!!.show()
    }

    private fun initMenuItems() {
        // Clearing first keeps repeated calls from adding duplicate entries.
        menuItems.clear()
        menuItems.add(MenuItem("用户协议", R.drawable.user_agencdement))
        menuItems.add(MenuItem("隐私协议", R.drawable.private_agencdement))
        menuItems.add(MenuItem("关于我们", R.drawable.about_us))
        menuItems.add(MenuItem("意见反馈", R.drawable.feedback_icon))
        menuItems.add(MenuItem("第三方SDK", R.drawable.sdkiconsdf))
        menuItems.add(MenuItem("个人信息", R.drawable.informationsdfd))
        menuItems.add(MenuItem("检测更新", R.drawable.detect_updatessss))
        menuItems.add(MenuItem("撤销协议", R.drawable.agreementsd))

        //如果当前渠道包含vivo,则不显示注销账号
        val channel = ChannelUtil.getChannel(this@AccountActivity)
        // This is a case-sensitive substring match on the channel name. When it matches, the
        // cancellation entry is left out and the grid has eight items instead of nine.
        if (!channel.contains("vivo")){
            menuItems.add(MenuItem("注销账号", R.drawable.account_cancellation))
        }

        // Replaces the adapter's data with the list built above and redraws every cell.
        menuAdapter.setNewData(menuItems);
        menuAdapter.notifyDataSetChanged();
    }

    // 适配器
    private inner class MineAdapter : BaseQuickAdapter<MenuItem, BaseViewHolder>(R.layout.item_mine_service) {
        /**
         * The click listener is bound again on each bind, so a recycled cell always acts for the
         * item it now shows.
         */
        override fun convert(helper: BaseViewHolder, item: MenuItem) {
            helper.setText(R.id.tv_name, item.name)
            helper.setImageResource(R.id.iv_icon, item.img)
            // 设置点击事件
            helper.itemView.setOnClickListener { onItemClick(item) }
        }

        private fun onItemClick(item: MenuItem) {
            // Actions are chosen by the display label, so each string here must exactly match a
            // label in initMenuItems; a label with no branch does nothing when tapped.
            when (item.name) {
                "用户协议" -> {
                    WebActivity.openAgreement(this@AccountActivity, "user_agreement", "用户协议", 0)
                }

                "隐私协议" -> {
                    WebActivity.openAgreement(this@AccountActivity, "privacy_agreement", "隐私协议", 0)
                }

                "关于我们" -> {
                    this@AccountActivity.startActivity<AboutActivity>()
                }

                "意见反馈" -> {
                    this@AccountActivity.startActivity<FeedbackActivity>()
                }

                "第三方SDK" -> {
                    WebActivity.openListAgreement(this@AccountActivity, "sdk_list_agreement", "第三方SDK列表")
                }

                "个人信息" -> {
                    WebActivity.openListAgreement(this@AccountActivity, "detailed_list_agreement", "收集个人信息明示清单")
                }

                "检测更新" -> {
                    // The request names the app source, the current channel and the config key
                    // whose value holds the version data as JSON.
                    val request = ConfigRequest()
                    request.appSource = "lyfdj"
                    request.channelName = ChannelUtil.getChannel(this@AccountActivity)
                    request.configKey = "version_message_info"


                    // Runs on the main dispatcher, so the toasts and the dialog below touch the UI
                    // directly. The network call suspends instead of blocking. A check still
                    // running is cancelled, here and when the page closes.
                    versionJob?.cancel()
                    versionJob = CoroutineScope(Dispatchers.Main).launch {
                        try {
                            val result = ApiClient(1).getService().listConfigInfo(request)
                            // Only a response with code 200 and a data body goes on to parsing;
                            // every other outcome ends with the "latest version" toast below.
                            if (result.code == 200 && result.data != null) {
                                val versionInfo = result.data.configValue
                                if (!versionInfo.isNullOrEmpty()) {
                                    val data = result.data
                                    // 解析配置字符串
                                    val configStr = Gson().fromJson(data.configValue, VersionConfig::class.java)
                                    val status = data.status
                                    // A status other than 1 means no update is offered, whatever
                                    // versionId says.
                                    if (status != 1) {
                                        ToastUtils.show("您已是最新版本")
                                        return@launch
                                    }
                                    // A missing config or version id returns quietly, with no
                                    // toast.
                                    if (configStr == null || configStr.versionId == null) {
                                        return@launch
                                    }
                                    // For example, when VersionCompare.isNewer returns true for
                                    // the installed version and the remote versionId, the dialog
                                    // opens, with mustUpdate deciding whether it is forced;
                                    // otherwise the user sees the "latest version" toast.
                                    if (VersionCompare.isNewer(AppVersion.getCurrentVersion(), configStr.versionId!!)) {
                                        versionDialog = VersionHolder(
                                            context = this@AccountActivity,
                                            newVersion = configStr.versionId!!,
                                            description = configStr.versionBody!!,
                                            downloadUrl = configStr.downloadUrl!!,
                                            isForceUpdate = configStr.mustUpdate!!
                                        )
                                        versionDialog!!.show()
                                    } else {
                                        ToastUtils.show("您已是最新版本")
                                    }
                                    return@launch
                                }
                            }
                            // Reached when the code isn't 200, data is null or configValue is
                            // empty. The catch below turns network and parsing exceptions into the
                            // same toast, so the user never sees an error message.
                            ToastUtils.show("您已是最新版本")
                        } catch (e: Exception) {
                            ToastUtils.show("您已是最新版本")
                        }
                    }
                }

                "撤销协议" -> {
                    if (cancelAgreementDialogHolder == null) {
                        cancelAgreementDialogHolder = CancelHolder(this@AccountActivity)
                    }
                    // Completing this dialog shows a toast and schedules the same delayed exit as
                    // account cancellation.
                    cancelAgreementDialogHolder!!.setOnDismissListener(object : CancelHolder.Callback {
                        override fun onComplete() {
                            Toast.makeText(this@AccountActivity, "已撤销协议，3s后将自动退出应用", Toast.LENGTH_SHORT).show()
                            delayHandler.postDelayed(exitRunnable, 3000)
                        }
                    })
                    cancelAgreementDialogHolder!!.show()
                }

                "注销账号" -> {
                    if (accountDialog == null) {
                        accountDialog = AccountDialog(this@AccountActivity,0)
                    }
                    // Cancellation takes two steps: completing this dialog, created with 0, opens
                    // the second dialog from showLogoutDialog, created with 1.
                    accountDialog!!.setOnDismissListener(object : AccountDialog.Callback {
                        override fun onComplete() {
                            showLogoutDialog()
                        }
                    })
                    accountDialog!!.show()


                }

                else -> {}
            }
        }
    }


    /**
     * 处理Activity结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data Intent数据
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // Only a successful login result refreshes the header; other results leave it
            // unchanged.
            if (requestCode == 100 && resultCode == 200) {
                updateLoginView()
            }
        } catch (e: Exception) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears pending messages on mainHandler and cancels any running version check, so it
        // can't show toasts or a dialog after the screen is gone.
        mainHandler.removeCallbacksAndMessages(null)
        versionJob?.cancel()
    }
}
