/*
 * Drives the main screen under Robolectric by clicking bottom-bar views and then idling the main
 * looper. After each click it checks which fragment the fragment manager shows, along with the tab
 * text colours and the icon resource ids. It also checks the activity the middle button starts and
 * the double back-press exit. JUnit makes a fresh test instance per method, so every test starts
 * from a newly set-up activity.
 */
package com.bridavel.kdksw

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bridavel.notebook.ui.NotebookFragment
import com.welbeno.camera.HomeFragment
import com.yn.magnifier.leying.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built and moved through create, start and resume once for each test method's instance.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * True only when exactly one fragment of type T is in the manager and it is added and not
     * hidden; zero or two instances both give false, so a duplicate fragment also fails the check.
     */
    private inline fun <reified T : Fragment> shown() =
        main.supportFragmentManager.fragments.filterIsInstance<T>().singleOrNull()?.let { it.isAdded && !it.isHidden } == true

    /**
     * Pairs a tab label's text colour with the resource id its icon bitmap was created from; the
     * cast throws if the icon's drawable is not a BitmapDrawable.
     */
    private fun tab(text: Int, icon: Int) = Pair(
        main.findViewById<TextView>(text).currentTextColor,
        shadowOf((main.findViewById<ImageView>(icon).drawable as BitmapDrawable).bitmap).createdFromResId
    )

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        // Fragment transactions and posted work run on the main looper, so it is drained before
        // any assertion reads state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tabsShowOneFragmentAtATimeWithTheirColoursAndIcons() {
        val accent = main.getColor(R.color.colorAccent)
        val plain = main.getColor(R.color.text_color)
        assertTrue(shown<HomeFragment>())
        assertEquals(Pair(accent, R.drawable.icon_home_item), tab(R.id.tv_one, R.id.iv_one))

        click(R.id.ll_two)
        assertTrue(shown<NotebookFragment>())
        assertFalse(shown<HomeFragment>())
        assertEquals(Pair(accent, R.drawable.icon_note_item), tab(R.id.tv_two, R.id.iv_two))
        // An unselected first tab uses a different default icon from an unselected second tab, as
        // the two default drawables here and below show.
        assertEquals(Pair(plain, R.drawable.bottom_table_item_default), tab(R.id.tv_one, R.id.iv_one))

        click(R.id.ll_one)
        assertTrue(shown<HomeFragment>())
        assertFalse(shown<NotebookFragment>())
        assertTrue(main.findViewById<LinearLayout>(R.id.ll_one).isSelected)
        assertEquals(Pair(plain, R.drawable.bottom_table_item_default_two), tab(R.id.tv_two, R.id.iv_two))
    }

    @Test
    fun recreatingKeepsOneFragmentPerTab() {
        // A controller of its own is kept because recreate is called on the controller, not the
        // activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.ll_two).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Recreation restores fragments from saved state; the checks expect exactly one Home and
        // one Notebook fragment, in that order, with only Notebook visible, so adding fresh tab
        // fragments after a restore would fail.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val fragments = controller.get().supportFragmentManager.fragments.filter { it is HomeFragment || it is NotebookFragment }
        assertEquals(listOf(HomeFragment::class.java, NotebookFragment::class.java), fragments.map { it.javaClass })
        assertEquals(listOf(false, true), fragments.map { it.isHidden })
    }

    @Test
    fun middleButtonOpensTheWatermarkCamera() {
        // The shadow only records the started Intent, so its component class name is compared.
        click(R.id.tab_carme)
        assertEquals(com.bridavel.kdksw.camdkl.CameraActivity::class.java.name,
            shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun backTwiceWithinTwoSecondsCloses() {
        // The first press only shows the toast and keeps the activity. The second comes with no
        // clock advance, so it falls within the two-second window and finishes the activity.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals("请再按一次退出程序", ShadowToast.getTextOfLatestToast())
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
