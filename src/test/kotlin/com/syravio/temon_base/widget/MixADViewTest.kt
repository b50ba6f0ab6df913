package com.syravio.temon_base.widget

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.R
import com.syravio.temon_base.model.bean.ADBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.os.Looper
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MixADViewTest {

    @Test
    fun imageAdIsShownAndVideoHidden() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val png = File(context.cacheDir, "ad.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = MixADView(context)
        view.setData(mutableListOf(ADBean(path = png.absolutePath, type = 0, duration = 3)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val pic = view.findViewById<ImageView>(R.id.mIvMixPic)
        assertEquals(View.VISIBLE, pic.visibility)
        // Glide decodes on its own threads and posts the result to the main looper.
        repeat(50) { if (pic.drawable == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertNotNull(pic.drawable)
        assertEquals(View.GONE, view.findViewById<View>(R.id.mVideoMix).visibility)
    }

    @Test
    fun adsPlayAgainWhenTheViewIsAttachedAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val png = File(activity.cacheDir, "ad.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        val view = MixADView(activity).also { root.addView(it) }
        view.setData(mutableListOf(ADBean(path = png.absolutePath, type = 0, duration = 3)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        root.removeView(view)
        root.addView(view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals(View.VISIBLE, view.findViewById<ImageView>(R.id.mIvMixPic).visibility)
    }
}
