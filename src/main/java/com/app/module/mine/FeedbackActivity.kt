/*
 * Shows a feedback or complaint form, checks the phone number and text the user enters, and sends
 * them to the view model as a FeedbackRequest. initView sets the title from the launching intent,
 * keeps a live character counter for the message, and connects the radio group, back button,
 * submit button and contact button. The radio group sets feedbackType, which onSubmitClick reads
 * when it builds the request. Error messages from the view model show a toast and close the
 * screen. The contact button opens a dialog that is created once and reused, and the dialog can
 * copy a fixed number to the clipboard.
 */
package com.app.module.mine

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.obmeren.identify.FeedbackViewModel
import com.welbeno.scan.base.BaseActivity
import com.recognition.model.FeedbackRequest
import com.yn.magnifier.leying.R
import app.utils.location.ConfigStore
import core.common.util.ReqUtil as DeviceInfo
import core.util.common.AppVersion
import core.common.util.StatusBarHelper as StatusBarUtils
import common.util.tools.ToastUtil
import android.text.TextUtils.isEmpty
import app.cookies.util.isValidPhone
import org.jetbrains.anko.textColor
import org.koin.androidx.viewmodel.ext.android.getViewModel

class FeedbackActivity : BaseActivity<FeedbackViewModel>() {
    /**
     * Set from the "jubao_type" extra, which gives 0 when the extra is absent; here it only
     * chooses the title.
     */
    var type = 1
    /**
     * Starts at 1, the value the rb_jy branch sets, so a submit with no radio change sends 1.
     */
    private var feedbackType: Int = 1
    /**
     * Created on the first showContactDialog call and reused after that; onCancelDialogClick needs
     * it to be non-null.
     */
    private var dialog: Dialog? = null
    override fun getLayoutId(): Int
        = 2131427359

    override fun initView(savedInstanceState: Bundle?) {
        ConfigStore.put("isFirst1", true)
        ConfigStore.put("isFirst3", true)
        StatusBarUtils.applyTopPadding(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtils.setTranslucent(this, true)
        // A view keeps only one click listener, so the later iv_back registration in this method
        // replaces this one; both finish the activity.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(View.OnClickListener { v: View? ->
            this.onCloseClick(
                v
            )
        })
        if (intent != null) {
            type = intent.getIntExtra("jubao_type", 0)
            // Type 11 opens this screen as a complaint/report form
            if (type == 11) {
                findViewById<TextView>(R.id.tv_title).setText("投诉举报")
            } else {
                findViewById<TextView>(R.id.tv_title).setText("意见反馈")
            }
        }
        val et_idea = findViewById<EditText>(R.id.et_idea)
        et_idea.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Uses the untrimmed length, so the limit toast fires again on every edit while
                // the text stays at 200 or more characters.
                val length = findViewById<EditText>(R.id.et_idea).getText().length
                if (length >= 200) {
                    ToastUtil.show("已达到最大输入限制")
                }
                val content: String = findViewById<EditText>(R.id.et_idea).getText().toString().trim()
                // When the trimmed text becomes empty the counter goes back to 0/200.
                if (content.isNotEmpty()) {
                    // The counter shows the trimmed length: "  ab " displays 2/200.
                    val len: Int = findViewById<EditText>(R.id.et_idea).getText().toString().trim().length
                    findViewById<TextView>(R.id.tv_number).setText(len.toString() + "/200")
                } else {
                    findViewById<TextView>(R.id.tv_number).setText("0/200")
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        val et_phone = findViewById<EditText>(R.id.et_phone)
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        // A checked id that matches no branch in onFeedbackTypeChanged leaves feedbackType
        // unchanged.
        findViewById<RadioGroup>(R.id.rg_feedback).setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
            this.onFeedbackTypeChanged(
                group, checkedId
            )
        })
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(View.OnClickListener { v: View? ->
            this.onBackClick(
                v
            )
        })
        findViewById<TextView>(R.id.tv_commit).setOnClickListener(View.OnClickListener { v: View? ->
            this.onSubmitClick(
                v
            )
        })
        findViewById<TextView>(R.id.tv_lxkf).setOnClickListener(View.OnClickListener { v: View? ->
            this.onContactServiceClick(
                v
            )
        })
    }

    override fun initData() {
    }

    override fun createViewModel(): FeedbackViewModel {
        return getViewModel<FeedbackViewModel>()
    }

    override fun observeData() {
        // Any message from the view model shows a toast and closes this screen.
        viewModel.getErrorMessage().observe(this, Observer { message: String ->
            this.onErrorMessage(
                message
            )
        })
    }

    private fun onBackClick(v: View?) {
        finish()
    }

    private fun onCloseClick(v: View?) {
        finish()
    }

    private fun onCancelDialogClick(v: View?) {
        // The dialog is already set here, because this listener is attached only inside
        // showContactDialog after the dialog is created.
        dialog!!.dismiss()
    }

    private fun onSubmitClick(v: View?) {
        // The phone check runs before the content check: a 10-digit number such as "1380013800"
        // fails the length test and shows the phone toast, even when the message is empty.
        if (findViewById<EditText>(R.id.et_phone).text.toString().length != 11 || !isValidPhone(
                findViewById<EditText>(R.id.et_phone).text.toString()
            )
        ) {
            ToastUtil.show("请输入正确的手机号码")
            return
        } else {
            // trim with it <= ' ' also strips control characters below space, so a message of only
            // tabs or newlines counts as empty.
            val idea = findViewById<EditText>(R.id.et_idea).text.toString().trim { it <= ' ' }
            if (isEmpty(idea)) {
                ToastUtil.show("反馈内容或者联系人不能为空")
                return
            } else if (isEmpty(
                    findViewById<EditText>(R.id.et_phone).text.toString().trim { it <= ' ' })
                || findViewById<EditText>(R.id.et_phone).text.toString().length != 11
            ) {
                ToastUtil.show("反馈内容或者联系人不能为空")
                return
            } else {
                val request = FeedbackRequest()
                request.appSource = "lyfdj"
                request.appVersion = AppVersion.getAppVersion()
                request.deviceId = DeviceInfo.getDeviceId()
                // The content is read and trimmed again from the view, in the same way as idea
                // above.
                request.content = findViewById<EditText>(R.id.et_idea).getText().toString().trim { it <= ' ' }
                request.contactInformation =
                    findViewById<EditText>(R.id.et_phone).getText().toString().trim { it <= ' ' }
                // Sends the value from the last radio change: 1, 2, 3 or 99.
                request.feedbackType = feedbackType
                // Nothing here clears the form or blocks a second tap, so each tap that passes the
                // checks sends another request.
                viewModel.submitFeedback(request)
            }
        }
    }

    private fun onErrorMessage(message: String) {
        ToastUtil.show(message)
        finish()
    }

    private fun onFeedbackTypeChanged(group: RadioGroup?, checkedId: Int) {
        // Each branch sets feedbackType and gives the chosen button one color resource and the
        // other three another, so exactly one button is shown as selected.
        when (checkedId) {
            R.id.rb_jy -> {
                feedbackType = 1
                findViewById<RadioButton>(R.id.rb_jy).textColor = resources.getColor(2131034169)
                findViewById<RadioButton>(R.id.rb_ts).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_gz).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_qt).textColor = resources.getColor(2131034176)
            }

            R.id.rb_ts -> {
                feedbackType = 2
                findViewById<RadioButton>(R.id.rb_jy).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_ts).textColor = resources.getColor(2131034169)
                findViewById<RadioButton>(R.id.rb_gz).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_qt).textColor = resources.getColor(2131034176)
            }

            R.id.rb_gz -> {
                feedbackType = 3
                findViewById<RadioButton>(R.id.rb_jy).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_ts).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_gz).textColor = resources.getColor(2131034169)
                findViewById<RadioButton>(R.id.rb_qt).textColor = resources.getColor(2131034176)
            }

            R.id.rb_qt -> {
                // The last option maps to 99 instead of 4, so code that reads feedbackType must
                // expect 99.
                feedbackType = 99
                findViewById<RadioButton>(R.id.rb_jy).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_ts).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_gz).textColor = resources.getColor(2131034176)
                findViewById<RadioButton>(R.id.rb_qt).textColor = resources.getColor(2131034169)
            }
        }
    }

    private fun onContactServiceClick(v: View?) {
        showContactDialog()
    }

    /**
     * Public, unlike the other handlers, and reached from the dialog's tv_copy listener.
     */
    fun onCopyQqClick(v: View?) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Puts a fixed plain-text value on the clipboard, replacing the current primary clip.
        val mClipData = ClipData.newPlainText("Label", "123456789")
        cm.setPrimaryClip(mClipData)
        Toast.makeText(this.getApplication(), "复制成功", Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        super.onPause()
        // Sets this flag on every pause, including when finish closes the screen.
        ConfigStore.put("isFirst", true)
    }

    private fun showContactDialog() {
        // Creating the dialog only once keeps a single Dialog instance for the whole life of the
        // activity.
        if (dialog == null) {
            dialog = Dialog(this, 2131755240)
        }
        // The layout and both listeners are set again on every show, so views from an earlier
        // layout are replaced each time the dialog opens.
        dialog!!.setContentView(2131427405)
        val tv_cancel = dialog!!.findViewById<View>(R.id.tv_cancel)
        tv_cancel.setOnClickListener(View.OnClickListener { v: View? ->
            this.onCancelDialogClick(
                v
            )
        })
        val tv_copy = dialog!!.findViewById<View>(R.id.tv_copy)
        tv_copy.setOnClickListener(View.OnClickListener { v: View? ->
            this.onCopyQqClick(
                v
            )
        })
        // A tap outside the dialog closes it, just as tv_cancel does.
        dialog!!.setCanceledOnTouchOutside(true)
        dialog!!.show()
    }
}
