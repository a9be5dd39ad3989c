package common.util.tools

import android.widget.Toast
import com.ekldld.ckdkks.AppContext

/** Short toasts from anywhere (also reached as ToastUtils under several packages). */
object ToastUtil {
    /**
     * It uses the application context, so no activity is needed.
     */
    fun show(message: String) = Toast.makeText(AppContext.context, message, Toast.LENGTH_SHORT).show()

    fun showShort(message: String) = show(message)

    fun showToast(message: String) = show(message)
}
