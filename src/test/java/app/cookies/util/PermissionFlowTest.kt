/*
 * Robolectric tests of the activity checkPermission extension. A granted permission runs the block
 * at once. A missing one shows a description dialog and makes a system request. A denial shows a
 * guide dialog and stores a flag under the given key, so a later call goes straight to the guide.
 * The counter ran records how often the block ran.
 */
package app.cookies.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import app.ui.dialog.PermissionDescriptionDialog
import app.ui.dialog.PermissionGuideDialog
import app.utils.location.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionFlowTest {
    /**
     * A fresh activity for each test, since JUnit creates a new instance of the class for each
     * test method.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private var ran = 0

    private fun askCamera() = activity.checkPermission(CAMERA_PERMISSIONS, 2, "isCamera") { ran++ }

    @Test
    fun grantedRunsTheBlockWithoutDialogOrRequest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        askCamera()
        assertEquals(1, ran)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun severalPermissionsGiveOneAnswerGrantedOnlyWhenAllAre() {
        activity.checkPermission(LOCATION_PERMISSIONS, 3, "isLocation") { ran++ }
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Only the first of the three results is granted, so the combined answer is a denial and
        // the block does not run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1, -1))
        assertEquals(0, ran)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is PermissionGuideDialog })
    }

    @Test
    fun denialShowsTheGuideAndIsRemembered() {
        askCamera()
        assertTrue(ShadowDialog.getLatestDialog() is PermissionDescriptionDialog)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide is PermissionGuideDialog && guide.isShowing)
        // ConfigStore.get reads the flag stored under the key passed to checkPermission.
        assertTrue(ConfigStore.get("isCamera"))
        assertEquals(0, ran)

        // Already denied: straight to the guide, no new system request.
        guide.dismiss()
        askCamera()
        assertTrue(ShadowDialog.getLatestDialog().let { it is PermissionGuideDialog && it !== guide && it.isShowing })
        // This is the same request object as before, so the second call made no new system
        // request.
        assertTrue(shadowOf(activity).lastRequestedPermission === request)
        assertEquals(0, ran)
    }
}
