package com.syravio.temon_base.widget

import android.app.Application
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.R
import com.syravio.temon_base.model.bean.VendingHomeStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VendingHomeStatusViewTest {

    @Test
    fun newDeviceShowsQrAndBindHintWithoutListener() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val view = VendingHomeStatusView(context)
        view.render(VendingHomeStatus.NEW_DEVICE_BINDING, "D-42", 0)
        assertEquals(View.VISIBLE, view.visibility)
        assertNotNull(view.findViewById<ImageView>(R.id.statusIcon).drawable)
        assertTrue(view.findViewById<TextView>(R.id.statusText).text.contains("D-42"))
        view.findViewById<View>(R.id.actionButton).performClick()
        val toastText = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_toast_msg).text
        assertEquals(context.getString(R.string.temon_status_bind_device_hint), toastText.toString())

        view.render(VendingHomeStatus.READY)
        assertEquals(View.GONE, view.visibility)
    }
}
