package app.di.modules

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.manager.Lifecycle
import com.bumptech.glide.manager.LifecycleListener
import com.bumptech.glide.manager.RequestManagerTreeNode
import com.bumptech.glide.request.RequestOptions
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
    fun buildersAndOptionsKeepTheAppTypes() {
        val bitmap: AppRequestBuilder<Bitmap> = manager.asBitmap()
        assertTrue(manager.load("file:///x.png") is AppRequestBuilder)
        assertTrue(bitmap.clone() is AppRequestBuilder)
        manager.setDefaultRequestOptions(RequestOptions().centerCrop())
        val options = manager.asDrawable().load("x")
        assertTrue(options is AppRequestBuilder)
        val narrowed: AppRequestOptions = AppRequestOptions().centerCrop().override(10)
        assertTrue(narrowed.isTransformationSet)
    }
}
