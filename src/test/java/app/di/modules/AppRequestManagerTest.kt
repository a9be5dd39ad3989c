/*
 * Builds an AppRequestManager on the Robolectric application with a do-nothing Glide Lifecycle and
 * an empty request tree, then checks how it stores default options. A plain RequestOptions given
 * to setDefaultRequestOptions must be kept as an AppRequestOptions, and its override size must
 * still reach builders made by asDrawable.
 */
package app.di.modules

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.manager.Lifecycle
import com.bumptech.glide.manager.LifecycleListener
import com.bumptech.glide.manager.RequestManagerTreeNode
import com.bumptech.glide.request.RequestOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppRequestManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppRequestManager(Glide.get(context), object : Lifecycle {
        override fun addListener(listener: LifecycleListener) {}
        override fun removeListener(listener: LifecycleListener) {}
    }, RequestManagerTreeNode { emptySet() }, context)

    @Test
    fun plainDefaultOptionsAreKeptAsAppOptionsWithTheirValues() {
        manager.setDefaultRequestOptions(RequestOptions().override(10, 20))
        // Reflection with isAccessible reads the options RequestManager actually stored, not the
        // object that was passed in.
        val kept = RequestManager::class.java.getDeclaredMethod("getDefaultRequestOptions").apply { isAccessible = true }.invoke(manager)
        assertTrue(kept is AppRequestOptions)
        val builder = manager.asDrawable()
        // Getting 10 and 20 back from override(10, 20) shows the values survived the switch to
        // AppRequestOptions.
        assertEquals(10 to 20, builder.overrideWidth to builder.overrideHeight)
    }
}
