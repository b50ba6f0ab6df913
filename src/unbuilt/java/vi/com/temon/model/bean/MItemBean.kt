/*
 * One category node with its sort order, its own id, its parent id and a flag marking it as a
 * subnode.
 */
package vi.com.temon.model.bean

/**
 * 所有的分类
 */
class MItemBean {
    var sort: Int = 0
    var isSubnode: Boolean = false
    var categoryName: String? = null
    var id: Int = 0
    var parentId: Int = 0
}
