/*
 * Handles device, product, channel-stock and ad data that arrives as JSON on the event bus, and
 * pushes the results to a ProductView. Parsing and database work run on the IO scheduler, and
 * results go to the view on the main thread. attachView starts subscribeEvents, which sends each
 * MQTT tag to its handler. A full AEB product list replaces the stored products, and a BBA message
 * patches a single channel. The merge-product setting decides whether the view gets a rebuilt
 * product list or just one product. startPolling publishes requests at widening intervals, and
 * pollingSubscription is disposed once a non-empty AEB list arrives.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.helper.util.RxUtil
import com.syravio.temon_base.model.bean.ADS
import com.syravio.temon_base.model.bean.AEB
import com.syravio.temon_base.model.bean.BBABean
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import vi.com.temon.model.bean.ProductDataMapper
import vi.com.temon.model.bean.ProductZipBean
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class ProductPresenter(prefHelper: PreferencesHelperImpl, dbHelper: DBHelper, httpHelper: RetrofitHelper) : RxPresenter<ProductView>() {

    /**
     * The one active polling timer. startPolling disposes it before replacing it, and
     * onProductDataUpdated disposes it once products arrive.
     */
    private var pollingSubscription: Disposable? = null

    private val preferencesHelper: PreferencesHelperImpl = prefHelper
    private val databaseHelper: DBHelper = dbHelper
    private val retrofitHelper: RetrofitHelper = httpHelper

    companion object {
        private const val TAG = "ProductPresenter"
    }

    /**
     * stopPolling is true only when the AEB payload held at least one product.
     */
    data class ProductDataUpdate(
        val stopPolling: Boolean,
        val products: List<ProductZipBean>
    )

    /**
     * Result of handling one BBA message. The defaults mean nothing to show and nothing to
     * request, and reason is set only on the failure paths.
     */
    data class ChannelStockUpdate(
        val product: Product? = null,
        val products: List<ProductZipBean>? = null,
        val notifyChannelChange: Boolean = false,
        val requestFullProductRefresh: Boolean = false,
        val reason: String? = null
    )

    /**
     * Because of the elvis chain, a non-null products list wins over the single product. The
     * single product is shown only when products is null, or when mView is null and both branches
     * do nothing.
     */
    private fun onChannelStockUpdated(update: ChannelStockUpdate) {
        if (!update.reason.isNullOrEmpty()) {
            Logger.w(TAG, "BBA处理结果：${update.reason}")
        }
        update.products?.let { products ->
            mView?.showZipProducts(products)
        } ?: update.product?.let { product ->
            mView?.updateProduct(product)
        }
        if (update.requestFullProductRefresh) {
            Logger.w(TAG, "BBA未命中本地商品，主动请求AEB全量商品")
            MqttManager.publish(MessageUtil.getProductData())
        }
        if (update.notifyChannelChange) {
            EventUtil.sendEvent(EventEnum.APP_CHANNEL_CHANGE)
        }
    }

    private fun onChannelStockUpdateError(error: Throwable) {
        Logger.e(TAG, "同步货道库存失败：${error.message}", error)
    }

    /**
     * Parses the payload twice, once as a raw JsonObject and once as BBABean, and passes both to
     * the mapper. Example: with merge off and a stored product whose status is 1, products stays
     * null and the view updates only that product. With status 0, or with merge on, the whole list
     * is rebuilt.
     */
    private fun buildChannelStockUpdate(returnData: String): ChannelStockUpdate {
        val gson = Gson()
        val jsonObject = gson.fromJson(returnData, JsonObject::class.java)
        // This early return covers the case where Gson yields null for the payload. No database
        // work happens then.
        val bbaBean = gson.fromJson(returnData, BBABean::class.java) ?: return ChannelStockUpdate(
            reason = "BBA_PARSE_NULL"
        )
        // The channel is not stored locally, so nothing can be patched. The caller then asks the
        // device for the full product list.
        val localProduct = databaseHelper.queryProduct(bbaBean.ch) ?: return ChannelStockUpdate(
            requestFullProductRefresh = true,
            reason = "BBA_LOCAL_PRODUCT_NOT_FOUND ch=${bbaBean.ch}"
        )
        ProductDataMapper.applyChannelStockUpdate(localProduct, bbaBean, jsonObject)
        // The patched product is saved before queryAllProducts runs below, so a rebuilt list
        // already includes the change.
        databaseHelper.insertProduct(localProduct)
        val isMergeProduct = preferencesHelper.configUI?.isMergeProduct ?: false
        val products = if (isMergeProduct || localProduct.status != 1) {
            ProductDataMapper.buildZipProducts(databaseHelper.queryAllProducts(), isMergeProduct)
        } else {
            null
        }
        return ChannelStockUpdate(
            product = localProduct,
            products = products,
            notifyChannelChange = true
        )
    }


    /**
     * A build failure, such as bad JSON, reaches only the error logger. The view and database are
     * left as they were when the failure happens before the insert.
     */
    fun updateChannelStock(returnData: String) {
        val subscription = Flowable.fromCallable { buildChannelStockUpdate(returnData) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { update -> onChannelStockUpdated(update) },
                { error -> onChannelStockUpdateError(error) }
            )
        addSubscribe(subscription)

    }

    fun syncProductList(returnData: String) {
        val subscription = Flowable.fromCallable { buildProductDataUpdate(returnData) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { update -> onProductDataUpdated(update) },
                { err -> onProductDataError(err) }
            )
        addSubscribe(subscription)

    }

    /**
     * A non-empty list replaces stored products and stops polling. An empty or missing list clears
     * the table, keeps polling going, and shows whatever the mapper builds from null.
     */
    private fun buildProductDataUpdate(returnData: String): ProductDataUpdate {
        val aeb = Gson().fromJson(returnData, AEB::class.java)
        val products = aeb?.datas
        val isMergeProduct = preferencesHelper.configUI?.isMergeProduct ?: false
        return if (!products.isNullOrEmpty()) {
            databaseHelper.insertProducts(products)
            val zipProducts = ProductDataMapper.buildZipProducts(products, isMergeProduct)
            ProductDataUpdate(true, zipProducts)
        } else {
            Logger.w(TAG, "AEB商品为空，清空本地商品")
            databaseHelper.removeAllProduct()
            ProductDataUpdate(false, ProductDataMapper.buildZipProducts(null, isMergeProduct))
        }
    }

    /**
     * Disposing here ends the timer started by startPolling. Clearing the field stops a later
     * startPolling from disposing it again.
     */
    private fun onProductDataUpdated(update: ProductDataUpdate) {
        if (update.stopPolling) {
            pollingSubscription?.dispose()
            pollingSubscription = null
        }
        mView?.showZipProducts(update.products)
    }

    private fun onProductDataError(error: Throwable) {
        Logger.e(TAG, "处理商品信息失败：${error.message}", error)
    }

    fun isDemoMode(): Boolean = preferencesHelper.configDevBean?.isDemoMode ?: false

    fun isMergeProduct(): Boolean = preferencesHelper.configUI?.isMergeProduct ?: false

    /**
     * Reads every stored product on the calling thread, so a call from the main thread blocks it
     * for the query.
     */
    fun findProductByChannel(channelInput: String): Product? {
        return ProductDataMapper.findProductByChannelInput(
            databaseHelper.queryAllProducts(),
            channelInput
        )
    }

    /**
     * Rebuilds the view list from the database alone, without a network request. Both startPolling
     * and the APP_UI_UPDATE event call it so cached products appear before fresh data arrives.
     */
    fun loadLocalProducts() {
        // A template replaced during the blocking Room query disposes this and interrupts the
        // query; tryOnError drops that error instead of raising it as undeliverable.
        val subscription = Flowable.create<List<ProductZipBean>>({ emitter ->
            try {
                emitter.onNext(loadZipProducts())
                emitter.onComplete()
            } catch (error: Exception) {
                emitter.tryOnError(error)
            }
        }, BackpressureStrategy.LATEST)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { products -> onZipProductsLoaded(products) },
                { error -> onLoadProductsError(error) }
            )
        addSubscribe(subscription)
    }

    private fun loadZipProducts(): List<ProductZipBean> {
        val isMergeProduct = preferencesHelper.configUI?.isMergeProduct ?: false
        val localProducts = databaseHelper.queryAllProducts()
        return ProductDataMapper.buildZipProducts(localProducts, isMergeProduct)
    }

    /**
     * An empty cache leaves the view as it was rather than showing an empty list.
     */
    private fun onZipProductsLoaded(products: List<ProductZipBean>) {
        if (products.isNotEmpty()) {
            mView?.showZipProducts(products)
        }
    }

    private fun onLoadProductsError(error: Throwable) {
        Logger.e(TAG, "读取本地商品缓存失败：${error.message}", error)
    }

    /**
     * Every call adds a new bus subscription, and attachView calls it once per attach. After a
     * failure, onError subscribes again so events keep flowing.
     */
    private fun subscribeEvents() {
        addSubscribe(RxBus.toFlowable(EventBean::class.java)
            .compose(RxUtil.rxSchedulerHelper())
            .subscribeWith(object : CommonSubscriber<EventBean>(null) {
                override fun onNext(eventBean: EventBean) {
                    when {
                        eventBean.eventId == EventEnum.UPDATE_PRODUCT -> {
                            // The cast requires the event object to be a Product. A wrong type
                            // throws inside onNext and ends in onError, which re-subscribes.
                            val product = eventBean.`object` as Product
                            handleProductUpdate(product)
                        }
                        eventBean.eventId == EventEnum.APP_UI_UPDATE -> {
                            mView?.updateUI()
                            loadLocalProducts()
                            // Redraws first, shows the cached products, then asks the device for
                            // fresh product data.
                            MqttManager.publish(MessageUtil.getProductData())
                        }
                        eventBean.eventId == EventEnum.SPRING_VEND_START -> {
                            mView?.onVendStarted()
                        }
                        eventBean.eventId == EventEnum.MQTT_DATA -> {
                            val returnData = eventBean.`object` as String
                            when (eventBean.tag) {
                                ProtocolTags.tagAcb -> {
                                    // The parsed device is stored even when it is null, which
                                    // overwrites the saved value. Only a non-null device reaches
                                    // the view.
                                    val device = Gson().fromJson(eventBean.`object` as String, DeviceBean::class.java)
                                    preferencesHelper.device = device
                                    if (device != null) {
                                        mView?.showDeviceData(device)
                                    }
                                }
                                ProtocolTags.tagAeb -> {
                                    syncProductList(returnData)
                                }
                                ProtocolTags.tagBba -> {
                                    updateChannelStock(returnData)
                                }
                                ProtocolTags.tagAdsb -> {
                                    val adListBean = Gson().fromJson(returnData, ADS::class.java)
                                    // AdsHolder is updated first, and the view then reads back
                                    // what the holder returns.
                                    AdsHolder.update(adListBean.data)
                                    mView?.showAds(AdsHolder.getAds())
                                }
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    subscribeEvents()
                }

            }))
    }

    /**
     * In merge mode the incoming product is not used directly. The list is rebuilt from all stored
     * products on the IO scheduler instead.
     */
    private fun handleProductUpdate(product: Product) {
        if (isMergeProduct()) {
            addSubscribe(Flowable.fromCallable<List<ProductZipBean>> {
                val localProducts = databaseHelper.queryAllProducts()
                ProductDataMapper.buildZipProducts(localProducts, true)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { products -> onProductRefreshed(products) },
                    { error -> onProductRefreshError(error) }
                ))
        } else {
            mView?.updateProduct(product)
        }
    }

    private fun onProductRefreshed(products: List<ProductZipBean>) {
        mView?.showZipProducts(products)
    }

    private fun onProductRefreshError(error: Throwable) {
        Logger.e(TAG, "更新本地商品库存失败：${error.message}", error)
    }

    /**
     * Subscribing after super.attachView means events that arrive are handled with the view
     * already set.
     */
    override fun attachView(view: ProductView) {
        super.attachView(view)
        subscribeEvents()
    }

    fun getConfigUI(): ConfigUI? = preferencesHelper.configUI

    fun getDevice(): DeviceBean? = preferencesHelper.device

    fun getConfigInfo(): ConfigInfoBean? = preferencesHelper.configInfoBean

    /**
     * Disposing first keeps only one timer running per presenter. With ticks every second from
     * index 0, requests go out at ticks 5, 11, 18, 26 and so on. Each gap is one second longer
     * than the last until it stays at 60.
     */
    fun startPolling() {
        pollingSubscription?.dispose()
        pollingSubscription = null
        loadLocalProducts()
        var second = 5L
        var lastFreshIndex = 0L
        val maxSecond = 60L
        // Requests device and product data, widening the interval by one second per request up to maxSecond
        val disposable = Flowable.interval(
            0,
            1,
            TimeUnit.SECONDS
        ).compose(RxUtil.rxSchedulerHelper()).subscribeWith(object : CommonSubscriber<Any?>(null) {
            override fun onNext(aLong: Any?) {
                // Flowable.interval emits Long tick counts starting at 0. The subscriber is typed
                // Any?, so the value is converted through Number.
                val currentIndex = (aLong as Number).toLong()
                if (currentIndex - lastFreshIndex >= second) {
                    MqttManager.publish(MessageUtil.updateDevice())
                    MqttManager.publish(MessageUtil.getProductData())
                    lastFreshIndex = currentIndex
                    if (second < maxSecond) {
                        second++
                    }
                }
            }
        })
        // Storing the disposable lets a successful AEB load stop polling, and addSubscribe ties it
        // to the presenter's lifetime.
        pollingSubscription = disposable
        addSubscribe(disposable)
    }
}
