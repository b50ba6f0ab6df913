package com.syravio.temon_base.widget

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.syravio.temon_base.databinding.DialogVioBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VioDialogTest {

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    private fun openInput(builder: VioDialog.Builder): Pair<Host, DialogVioBinding> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        builder.show(host.supportFragmentManager)
        ShadowLooper.idleMainLooper()
        val dialog = host.supportFragmentManager.findFragmentByTag("VioDialog") as VioDialog
        return host to dialog.binding
    }

    @Test
    fun inputDialogReturnsTypedTextAndCloses() {
        var result: String? = null
        val (host, b) = openInput(
            VioDialog.Builder().setTitle("Code").setEdit(true).setMaxLength(4)
                .setPositiveButton("OK") { _, text -> result = text }
        )
        b.mEtInput.setText("123456")
        b.mBtnPositive.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("1234", result) // the 4-character limit cut the input
        assertNull(host.supportFragmentManager.findFragmentByTag("VioDialog"))
    }

    @Test
    fun dismissPredicateKeepsDialogOpenUntilItAccepts() {
        val (host, b) = openInput(
            VioDialog.Builder().setEdit(true)
                .setPositiveButtonAndDismissIf("OK") { _, text -> text.isNotEmpty() }
        )
        b.mBtnPositive.performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(host.supportFragmentManager.findFragmentByTag("VioDialog") as DialogFragment?)
        b.mEtInput.setText("x")
        b.mBtnPositive.performClick()
        ShadowLooper.idleMainLooper()
        assertNull(host.supportFragmentManager.findFragmentByTag("VioDialog"))
    }
}
