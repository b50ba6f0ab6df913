/*
 * Carries UI settings in a form where every field may be missing, and converts them to and from
 * ConfigUI. toConfigUIOrNull turns a config into a ConfigUI only when all required fields are
 * present and in range. fromConfigUI copies a ConfigUI field by field. The companion maps scale
 * indices to their scale factors, and the conversion uses these in place of the sent scale values.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class RemoteUiConfig : Serializable {
    var uiType: Int? = null
    var showProductDetail: Boolean? = null
    var showChannelSelection: Boolean? = null
    var showChannel: Boolean? = null
    var showRemain: Boolean? = null
    var hideSoldOutProducts: Boolean? = null
    var showProductTierShortcut: Boolean? = null
    var useShoppingCart: Boolean? = null
    var productCount: Int? = null
    var productScaleIndex: Int? = null
    var productScale: Double? = null
    var adScaleIndex: Int? = null
    var adScale: Double? = null
    var margin: Int? = null
    var localAdType: Int? = null
    var isMergeProduct: Boolean? = null
    var isVoice: Boolean? = null

    /**
     * Gives null as soon as any required field is missing or out of range, so a partial config
     * never yields a ConfigUI. Only showChannelSelection and hideSoldOutProducts may be absent.
     */
    fun toConfigUIOrNull(): ConfigUI? {
        // Allowed ranges: uiType, productScaleIndex and localAdType 0..3; productCount 1..10;
        // adScaleIndex 0..6; margin 0 or more.
        val resolvedUiType = uiType?.takeIf { it in 0..3 } ?: return null
        val resolvedProductCount = productCount?.takeIf { it in 1..10 } ?: return null
        val resolvedProductScaleIndex = productScaleIndex?.takeIf { it in 0..3 } ?: return null
        val resolvedAdScaleIndex = adScaleIndex?.takeIf { it in 0..6 } ?: return null
        val resolvedMargin = margin?.takeIf { it >= 0 } ?: return null
        val resolvedLocalAdType = localAdType?.takeIf { it in 0..3 } ?: return null
        // Both scales must be present, but the values are derived from their indices
        if (productScale == null || adScale == null) return null
        val resolvedShowProductDetail = showProductDetail ?: return null
        val resolvedShowChannel = showChannel ?: return null
        val resolvedShowRemain = showRemain ?: return null
        val resolvedShowProductTierShortcut = showProductTierShortcut ?: return null
        val resolvedUseShoppingCart = useShoppingCart ?: return null
        val resolvedIsMergeProduct = isMergeProduct ?: return null
        val resolvedIsVoice = isVoice ?: return null

        return ConfigUI().apply {
            uiType = resolvedUiType
            showProductDetail = resolvedShowProductDetail
            // These two optional flags default to false when absent.
            showChannelSelection = this@RemoteUiConfig.showChannelSelection ?: false
            showChannel = resolvedShowChannel
            showRemain = resolvedShowRemain
            hideSoldOutProducts = this@RemoteUiConfig.hideSoldOutProducts ?: false
            showProductTierShortcut = resolvedShowProductTierShortcut
            useShoppingCart = resolvedUseShoppingCart
            productCount = resolvedProductCount
            productScaleIndex = resolvedProductScaleIndex
            // The sent productScale is ignored here. An index of 1 always yields 0.5, whatever
            // scale was sent.
            productScale = Companion.productScaleForIndex(resolvedProductScaleIndex)
            adScaleIndex = resolvedAdScaleIndex
            adScale = Companion.adScaleForIndex(resolvedAdScaleIndex)
            margin = resolvedMargin
            localAdType = resolvedLocalAdType
            isMergeProduct = resolvedIsMergeProduct
            isVoice = resolvedIsVoice
        }
    }

    companion object {
        /**
         * Index 2 and any unlisted index give 2/3.
         */
        fun productScaleForIndex(index: Int): Double = when (index) {
            0 -> 1.0
            1 -> 0.5
            3 -> 0.75
            else -> 2.0 / 3.0
        }

        /**
         * Index 1 and any unlisted index give 2.0.
         */
        fun adScaleForIndex(index: Int): Double = when (index) {
            0 -> 1.0
            2 -> 3.0
            3 -> 0.75
            4 -> 4.0
            5 -> 4.0 / 3.0
            6 -> 16.0 / 9.0
            else -> 2.0
        }

        /**
         * A null source is read as a default ConfigUI. The stored scales are copied as they are,
         * so they may later be replaced with index-derived values when converted back.
         */
        fun fromConfigUI(configUI: ConfigUI?): RemoteUiConfig {
            val source = configUI ?: ConfigUI()
            return RemoteUiConfig().apply {
                uiType = source.uiType
                showProductDetail = source.showProductDetail
                showChannelSelection = source.showChannelSelection
                showChannel = source.showChannel
                showRemain = source.showRemain
                hideSoldOutProducts = source.hideSoldOutProducts
                showProductTierShortcut = source.showProductTierShortcut
                useShoppingCart = source.useShoppingCart
                productCount = source.productCount
                productScaleIndex = source.productScaleIndex
                productScale = source.productScale
                adScaleIndex = source.adScaleIndex
                adScale = source.adScale
                margin = source.margin
                localAdType = source.localAdType
                isMergeProduct = source.isMergeProduct
                isVoice = source.isVoice
            }
        }
    }
}
