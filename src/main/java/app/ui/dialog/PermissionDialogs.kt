/*
 * Three dialogs share one layout and differ only in title, body text and which buttons show. The
 * description dialog has no buttons. The guide's confirm opens this app's system settings page.
 * The all-files request's confirm calls back to the caller. The base class fills both texts and
 * wires both buttons in initView, which BaseDialog.onCreate calls on first show.
 */
package app.ui.dialog

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.yn.magnifier.leying.R

/**
 * The permission flow's dialogs (app.cookies.util.checkPermission). The type is the caller's
 * permission kind: 2 camera, 3 location, any other storage/album.
 */
abstract class PermissionTextDialog(
    activity: FragmentActivity,
    type: Int,
    private val cancelText: String?,
    private val confirmText: String?
) : BaseDialog(activity) {

    override val layoutId: Int = 2131427399
    /**
     * Both texts are fixed from type at construction. For example, type 2 gives the guide title
     * 相机权限未开启.
     */
    protected val name = when (type) { 2 -> "相机"; 3 -> "位置"; else -> "存储" }
    protected val purpose = when (type) { 2 -> "拍照和识别"; 3 -> "在照片水印中显示所在位置"; else -> "选择相册图片和保存照片" }

    /**
     * Read only in initView. Subclasses supply them as getters built from name and purpose.
     */
    abstract val titleText: String
    abstract val contentText: String

    open fun onConfirm() {}

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = titleText
        findViewById<TextView>(R.id.tv_content).text = contentText
        // Cancel runs an empty action, but bindButton still dismisses the dialog.
        bindButton(findViewById(R.id.tv_cancle), cancelText) {}
        bindButton(findViewById(R.id.tv_confirm), confirmText) { onConfirm() }
    }

    private fun bindButton(button: TextView, text: String?, action: () -> Unit) {
        // A null text hides the button. Both texts are null in the description dialog, so it has
        // no button that closes it.
        if (text == null) {
            button.visibility = View.GONE
        } else {
            button.text = text
            // The action runs before dismiss, so onConfirm runs while the dialog is still showing.
            button.setOnClickListener { action(); dismiss() }
        }
    }

    protected fun openAppSettings() {
        // Opens this package's details page in system settings. It is started from the owner
        // Activity, so no NEW_TASK flag is needed.
        getOwnerContext().startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getOwnerContext().packageName, null)))
    }
}

/** Says why a permission is asked while the system request is on screen. */
class PermissionDescriptionDialog(activity: FragmentActivity, type: Int) :
    PermissionTextDialog(activity, type, null, null) {
    override val titleText get() = "${name}权限使用说明"
    override val contentText get() = "用于$purpose"
}

/** After a denial: points the user to the app's settings. */
class PermissionGuideDialog(activity: FragmentActivity, type: Int) :
    PermissionTextDialog(activity, type, "取消", "去设置") {
    override val titleText get() = "${name}权限未开启"
    override val contentText get() = "请在设置中开启${name}权限，用于$purpose"
    override fun onConfirm() = openAppSettings()
}

/** Asks for access to all files (Android 11+); confirming calls onAccepted, then onOpenSettings. */
class PermissionRequestDialog(activity: FragmentActivity, type: Int) :
    PermissionTextDialog(activity, type, "取消", "去开启") {
    /**
     * With no callback set, confirm only dismisses the dialog.
     */
    private var callback: Callback? = null
    override val titleText get() = "需要所有文件访问权限"
    override val contentText get() = "请在设置中允许访问所有文件，用于$purpose"

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onConfirm() {
        // Both hooks run in this order on a single confirm click; each does nothing unless
        // overridden.
        callback?.onAccepted()
        callback?.onOpenSettings()
    }

    abstract class Callback {
        open fun onAccepted() {}
        open fun onOpenSettings() {}
    }
}
