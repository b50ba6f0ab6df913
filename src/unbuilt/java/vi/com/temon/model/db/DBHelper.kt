/*
 * Declares the local storage contract for products, product records, temperature records, users,
 * voice entries and actions, with add or insert, query and delete operations for each. RealmHelper
 * implements every method against a single Realm instance, and its query methods return detached
 * copies rather than live objects.
 */
package vi.com.temon.model.db

import vi.com.temon.model.bean.ActionBean
import vi.com.temon.model.bean.Product
import vi.com.temon.model.bean.ProductRecordBean
import vi.com.temon.model.bean.TempRecordBean
import vi.com.temon.model.bean.UserBean
import vi.com.temon.model.bean.VoiceBean

interface DBHelper{
    fun addProductRecord(recordBean: ProductRecordBean)
    fun addTemp(tempRecordBean: TempRecordBean)
    fun addUser(userBean: UserBean)
    fun addVoice(voiceBean: VoiceBean)
    fun deleteAllTemp()
    fun deleteAllUser()
    fun deleteAllVoice()
    fun deleteUser(time: Long)
    fun deleteVoice(text: String)
    fun getAllProductRecord():List<ProductRecordBean>
    fun getAllUser():List<UserBean>
    fun getProductRecordSize(code: Int):Long
    fun getProductsForTier(gui: Int, tier: Int):List<Product>
    fun getTempForDate(date: String):List<TempRecordBean>
    fun getVoice(text: String): VoiceBean?
    fun insertAction(actionBean: ActionBean)
    fun insertProduct(product: Product?)
    fun insertProducts(beans: List<Product>)
    fun queryActions(action: String, detail: String):List<ActionBean>
    fun queryAllActions():List<ActionBean>
    fun queryAllProducts():List<Product>
    fun queryProduct(ch: Int): Product?
    fun removeAllActions()
    fun removeAllProduct()
    fun removeAllProductRecord()
    /**
     * Removes product records whose time is at least the given number of days older than the
     * current time.
     */
    fun removeOverTimeProductRecord(days: Int)
    fun removeOverTimeTempRecord(days: Int)
    fun removeProductRecord(time: Long)
    fun searchProductRecord(date: String, code: Int, server: Int, light: Int): List<ProductRecordBean>
    fun userExist(name: String, pwd: String):Boolean

}
