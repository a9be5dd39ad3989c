/*
 * Checks start-up and storage under Robolectric. AppContext must hold the running application,
 * which Koin also provides as Application, and dismissDialog must close the dialog stored in
 * privacyDialog. The second test pins ConfigStore's rules: is_login written through ConfigStore is
 * what isLoggedIn reads, strings round-trip, and absent keys fall back to defaults.
 */
package app.utils.location

import android.app.Dialog
import app.cookies.util.isLoggedIn
import com.ekldld.ckdkks.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {

    @Test
    fun applicationStartsWithKoinAndKeepsThePrivacyDialog() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, AppContext.getInstance())
        assertSame(app, AppContext.getContext())
        // Koin must already have been started by the application, because nothing in this test
        // starts it.
        assertSame(app, GlobalContext.get().get<android.app.Application>())
        val dialog = Dialog(app).apply { show() }
        // Any Dialog works, since dismissDialog acts on whatever privacyDialog holds.
        AppContext.getInstance().privacyDialog = dialog
        AppContext.getInstance().dismissDialog()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aValueWrittenUnderOneNameIsReadUnderAnother() {
        assertFalse(isLoggedIn())
        // isLoggedIn lives in another package, yet it must read the key written here.
        ConfigStore.put("is_login", true)
        assertTrue(isLoggedIn())

        ConfigStore.put("baidu_ak", "ak-1")
        assertEquals("ak-1", ConfigStore.getString("baidu_ak"))
        ConfigStore.put("location_city_aoiname", "西湖")
        assertEquals("西湖", ConfigStore.getStringOrNull("location_city_aoiname"))

        // Absent keys: "" for strings (callers put it in non-null maps), 0, false, null.
        assertEquals("", ConfigStore.getString("login_token"))
        assertEquals(0, ConfigStore.getInt("photo_studio_id"))
        // hasKey tells an absent key apart from one stored as false.
        assertFalse(ConfigStore.hasKey("is_note_na"))
        assertNull(ConfigStore.getStringOrNull("nothing"))
    }
}
