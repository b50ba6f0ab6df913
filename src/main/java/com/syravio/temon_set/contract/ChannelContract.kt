/*
 * MVP contract for channels on the microcontroller link. The View gets refresh, serial-data,
 * per-channel test and restock-done callbacks. The Presenter builds the channel list for a gui
 * value, tests the given channel numbers, restocks, and looks up products for the whole machine,
 * for one channel or for a tier.
 */
package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.UploadRestocking

/**
 * 单片机通信 通道 相关接口
 */
interface ChannelContract {

    interface View : BaseView {
        fun updateChanne()
        fun showSerialData(serialData: String)
        fun showChanelTest(ch: Int)
        fun restockingDone()
    }

    interface Presenter : BasePresenter<View> {
        /**
         * 初始化货道框
         */
        fun initChannel(gui: Int): List<Int>

        /**
         * 开始测试
         */
        fun testAll(listNumber: List<Int>)

        /**
         * 继续测试
         */
        fun onTestFinished()

        /**
         * 填货
         */
        fun restock(data: List<UploadRestocking>)

        /**
         * 默认在测试状态
         */
        fun isBusy(): Boolean

        fun products(): List<Product>

        /**
         * The return is nullable, so a channel with no product yields null.
         */
        fun queryProduct(ch: Int): Product?

        @Throws(InterruptedException::class)
        fun getProductsForTier(gui: Int, tier: Int): List<Product>

        fun fullProductCount(products: List<Product>?)
    }
}
