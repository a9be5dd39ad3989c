/*
 * Builds the home screen and wires its entry buttons. In setupViews, tapping a button opens the
 * account screen, a camera screen, a magnifier, a photo screen, a content camera or a web page.
 * The two camera-style entries first run a permission request and then a runAfterCheck gate, and
 * launch their activity only from inside that callback chain. setupContainer attaches a header to
 * the container frame. Both hooks call requireView, so they must run after the fragment's view
 * exists.
 */
package com.welbeno.camera

import android.content.Intent
import android.graphics.Paint
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.ekldld.ckdkks.AppContext
import com.app.module.mine.AccountActivity
import com.welbeno.camera.base.BaseFragment
import com.welbeno.camera2.ComicCameraActivity
import com.bridavel.kdksw.camera.CameraActivity as PhotoActivity
import com.welbeno.app.camera.ComicCameraActivity as MagnifierActivity
import com.yn.magnifier.leying.R
import app.util.common.ClickBinder as ClickHelper
import core.common.util.StatusBarHelper
import core.web.common.page.WebActivity as WebLauncher
import app.cookies.util.runAfterCheck as requirePermission
import app.cookies.util.runAfterCheck as requireCameraPermission
import app.cookies.util.bindHeader
import app.cookies.util.checkPermission as requestPermissions
import app.cookies.util.getCameraPermissions as cameraPermissions
import org.jetbrains.anko.support.v4.startActivity

class HomeFragment : BaseFragment() {

    override fun getLayoutResId(): Int = 2131427422
    override fun setupViews() {
        // The top FrameLayout is passed to the status bar helper together with the host activity.
        StatusBarHelper.setup(requireActivity(), requireView().findViewById<FrameLayout>(R.id.fl_top))
        ProcessCameraProvider.getInstance(AppContext.getInstance())
        ClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_mine), object : ClickHelper.OnClickListener {
            override fun onClick() {
                startActivity<AccountActivity>()
            }
        })

        ClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_jz), object : ClickHelper.OnClickListener {
            override fun onClick() {
                // checkPermission receives the camera permission list, 2 and the "isCamera" key,
                // and runAfterCheck runs inside its callback. The activity therefore starts only
                // after both steps reach their callbacks; the magnifier entry below uses the same
                // chain.
                requireActivity().requestPermissions(cameraPermissions(), 2, "isCamera") {
                    requireCameraPermission(requireActivity()) {
                        startActivity<CameraActivity>()
                    }
                }
            }
        })
        ClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_fdj), object : ClickHelper.OnClickListener {
            override fun onClick() {
                requireActivity().requestPermissions(cameraPermissions(), 2, "isCamera") {
                    requireCameraPermission(requireActivity()) {
                        startActivity<MagnifierActivity>()
                    }
                }
            }
        })
        ClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_ptsz), object : ClickHelper.OnClickListener {
            override fun onClick() {
                // Content type 2 becomes the "contentType" extra of the camera2
                // ComicCameraActivity.
                startContentActivity(2)
            }
        })
        ClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_pzfy), object : ClickHelper.OnClickListener {
            override fun onClick() {
                // Unlike the other camera entries, the photo screen is opened with no permission
                // step.
                startActivity<PhotoActivity>()
            }
        })
        // Assigning the flags replaces any existing paint flags with the underline flag alone.
        requireView().findViewById<TextView>(R.id.tv_beian).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        ClickHelper.setOnClick(requireView().findViewById<LinearLayout>(R.id.ll_beian), object : ClickHelper.OnClickListener {
            override fun onClick() {
                // Opens the record-query page in WebActivity, with the given title.
                WebLauncher.openUrl(requireContext(), "https://beian.miit.gov.cn/#/Integrated/recordQuery", "备案")
            }
        })
    }
    private fun startContentActivity(contentType: Int) {
        // runAfterCheck is the same function imported as requireCameraPermission, so this launch
        // goes through the same gate without the checkPermission step.
        requirePermission(requireActivity()) {
            val intent = Intent(requireContext(), ComicCameraActivity::class.java)
            intent.putExtra("contentType", contentType) // 传递类型
            startActivity(intent)
        }
    }
    override fun setupContainer() {
        // bindHeader is called on the host activity with the container frame as its target.
        requireActivity().bindHeader(requireView().findViewById<FrameLayout>(R.id.fl_container))
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
