/*
 * Mutable holder pairing an integer category id with a nullable category name.
 */
package vi.com.temon.model.bean

class ColumnBean {

    var categoryId: Int = 0
    var categoryName: String? = null
}
