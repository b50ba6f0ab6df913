package com.syravio.temon_base.base

import android.app.Application
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseActivityTest {

    class TickPresenter : RxPresenter<BaseView>() {
        var ticks: Disposable? = null
        override fun startTime(time: Int) {
            ticks = Flowable.never<Long>().subscribe()
            addSubscribe(ticks)
        }
    }

    class Screen : BaseActivity<BaseView, TickPresenter, ViewBinding>() {
        override val presenter = TickPresenter()
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
        override fun getViewBinding(): ViewBinding = FrameLayout(this).let { root -> ViewBinding { root } }
        override fun initEventAndData() { mPresenter.startTime(30) }
    }

    @Test
    fun presenterIsAttachedOnCreateAndItsSubscriptionsEndOnDestroy() {
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        val presenter = controller.get().mPresenter
        assertSame(controller.get(), presenter.mView)
        controller.destroy()
        assertNull(presenter.mView)
        assertTrue(presenter.ticks!!.isDisposed)
    }
}
