package com.syravio.temon_base.base

import android.app.Application
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseFragmentTest {

    class Page : BaseFragment<BaseView, RxPresenter<BaseView>, ViewBinding>() {
        override val presenter = RxPresenter<BaseView>()
        var inits = 0
        override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ViewBinding =
            FrameLayout(inflater.context).let { root -> ViewBinding { root } }
        override fun initEventAndData() { inits++ }
    }

    @Test
    fun pageInitializesOnceWhenShownAndDetachesWithItsView() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = Page()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        assertSame(page, page.mPresenter.mView)
        assertEquals(1, page.inits)
        host.supportFragmentManager.beginTransaction().hide(page).commitNow()
        host.supportFragmentManager.beginTransaction().show(page).commitNow()
        assertEquals(1, page.inits)
        host.supportFragmentManager.beginTransaction().remove(page).commitNow()
        assertNull(page.mPresenter.mView)
    }
}
