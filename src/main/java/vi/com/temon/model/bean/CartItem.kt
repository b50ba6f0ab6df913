package vi.com.temon.model.bean

/**
 * Cart item model
 */
data class CartItem(
    var product: ProductZipBean,
    var count: Int = 0
) {

    /**
     * Total price
     */
    val totalPrice: Long
        get() = product.price * count

    val key: String get() {
        // Sorting makes the key independent of channel order; null channels give an empty suffix.
        val chKey = product.chs?.map { it.ch }?.sorted()?.joinToString("_") ?: ""
        return "${product.productId}_${product.price}_$chKey"
    }

    val maxCount: Int get() = product.totalMargin()

    /**
     * Example: channel 2 with margin 2, channel 1 with margin 1, count 2 gives [1, 2]. If stock
     * falls short, the array is shorter than count.
     */
    fun channelArray():IntArray{
        if(count <= 0){
            return IntArray(0)
        }

        val chs = mutableListOf<Int>()
        product.chs?.filter { it.margin>0 }
            ?.sortedBy { it.ch }
            ?.forEach { ch -> // channels in ascending order
                val len = ch.margin
                for(i in 0 until len){ // one entry per available unit of this channel
                    if(chs.size < count){ // stop adding once count is reached
                        chs.add(ch.ch)
                    }
                }
            }
        return chs.toIntArray()
    }

}
