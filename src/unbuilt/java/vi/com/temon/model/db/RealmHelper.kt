/*
 * Implements DBHelper on one Realm instance that is opened when the helper is constructed and
 * shared by every method. Each write wraps copyToRealm or a delete in a beginTransaction and
 * commitTransaction pair. Each delete runs its query before the transaction opens and removes the
 * matched objects inside it. Each read builds a query and returns copyFromRealm results, so
 * callers get unmanaged objects they can keep after the query. Because Realm instances are bound
 * to the thread that opened them, calls should stay on the thread that created this helper.
 */
package vi.com.temon.model.db

import android.text.TextUtils
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.Sort
import javax.inject.Inject
import util.TimeUtils
import vi.com.temon.model.bean.ActionBean
import vi.com.temon.model.bean.Product
import vi.com.temon.model.bean.ProductRecordBean
import vi.com.temon.model.bean.TempRecordBean
import vi.com.temon.model.bean.UserBean
import vi.com.temon.model.bean.VoiceBean

class RealmHelper @Inject constructor():DBHelper{
    companion object {
        private const val DB_NAME = "temonRealm.realm"
    }
    /**
     * Schema version 0 with deleteRealmIfMigrationNeeded means a schema change wipes the file
     * instead of migrating it; the same configuration is also set as the default, so
     * Realm.getDefaultInstance opens this file.
     */
    private val mRealm = Realm.getInstance(
        RealmConfiguration.Builder()
            .schemaVersion(0)
            .deleteRealmIfMigrationNeeded()
            .name(DB_NAME)
            .build()
    ).also {
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .schemaVersion(0)
                .deleteRealmIfMigrationNeeded()
                .name(DB_NAME)
                .build()
        )
    }

    /**
     * Inserts the bean as a new managed copy, and the passed object stays unmanaged; the four add
     * methods below work the same way.
     */
    override fun addProductRecord(recordBean: ProductRecordBean) {
        mRealm.beginTransaction()
        mRealm.copyToRealm(recordBean)
        mRealm.commitTransaction()
    }

    override fun addTemp(tempRecordBean: TempRecordBean) {
        mRealm.beginTransaction()
        mRealm.copyToRealm(tempRecordBean)
        mRealm.commitTransaction()
    }

    override fun addUser(userBean: UserBean) {
        mRealm.beginTransaction()
        mRealm.copyToRealm(userBean)
        mRealm.commitTransaction()
    }

    override fun addVoice(voiceBean: VoiceBean) {
        mRealm.beginTransaction()
        mRealm.copyToRealm(voiceBean)
        mRealm.commitTransaction()
    }

    /**
     * The results are live, so deleting them inside the transaction removes every TempRecordBean
     * present at commit.
     */
    override fun deleteAllTemp() {
        val results = mRealm.where(TempRecordBean::class.java).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.commitTransaction()
    }

    override fun deleteAllUser() {
        val results = mRealm.where(UserBean::class.java).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.commitTransaction()
    }

    override fun deleteAllVoice() {
        val results = mRealm.where(VoiceBean::class.java).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.commitTransaction()
    }

    /**
     * Deletes only the first user whose time matches exactly; with no match, an empty transaction
     * is committed.
     */
    override fun deleteUser(time: Long) {
        val results = mRealm.where(UserBean::class.java).equalTo("time", time).findFirst()
        mRealm.beginTransaction()
        results?.deleteFromRealm()
        mRealm.commitTransaction()
    }

    override fun deleteVoice(text: String) {
        val results = mRealm.where(VoiceBean::class.java).equalTo("text", text).findFirst()
        mRealm.beginTransaction()
        results?.deleteFromRealm()
        mRealm.commitTransaction()
    }

    /**
     * Sorted newest first by time.
     */
    override fun getAllProductRecord(): List<ProductRecordBean> {
        val results = mRealm.where(ProductRecordBean::class.java).findAll().sort("time", Sort.DESCENDING)
        return mRealm.copyFromRealm(results)
    }

    override fun getAllUser(): List<UserBean> {
        val results = mRealm.where(UserBean::class.java).findAll()
        return mRealm.copyFromRealm(results)
    }

    /**
     * Counted inside the database without copying any records.
     */
    override fun getProductRecordSize(code: Int): Long {
        return mRealm.where(ProductRecordBean::class.java).equalTo("code", code).count()
    }

    /**
     * Maps a gui and tier to an inclusive ch range: tier 0 covers the whole hundred block, and
     * another tier covers one ten-wide slice of it. For example, gui 3 and tier 0 give 300..399,
     * while gui 3 and tier 2 give 320..329.
     */
    override fun getProductsForTier(gui: Int, tier: Int): List<Product> {
        var start = gui * 100
        if (tier == 0) {
            start = gui * 100
        } else {
            start += tier * 10
        }
        var end = start
        if (tier == 0) {
            end = gui * 100 + 99
        } else {
            end += 9
        }
        val results = mRealm.where(Product::class.java).between("ch", start, end).findAll()
        return mRealm.copyFromRealm(results)
    }

    /**
     * Substring match on field t, so a shorter date string matches more records.
     */
    override fun getTempForDate(date: String): List<TempRecordBean> {
        val results = mRealm.where(TempRecordBean::class.java).contains("t", date).findAll()
        return mRealm.copyFromRealm(results)
    }

    /**
     * Returns null when no voice has that exact text, and a detached copy otherwise.
     */
    override fun getVoice(text: String): VoiceBean? {
        val results = mRealm.where(VoiceBean::class.java).equalTo("text", text).findFirst()
        return results?.let {
            mRealm.copyFromRealm(it)
        }
    }

    override fun insertAction(actionBean: ActionBean) {
        mRealm.beginTransaction()
        mRealm.copyToRealm(actionBean)
        mRealm.commitTransaction()
    }

    override fun insertProduct(product: Product?) {
        mRealm.beginTransaction()
        mRealm.copyToRealm(product)
        mRealm.commitTransaction()
    }

    /**
     * Replaces the whole product table: the old rows are cleared and the new list is inserted in
     * one commit, so both steps are applied together.
     */
    override fun insertProducts(beans: List<Product>) {
        val results = mRealm.where(Product::class.java).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.copyToRealm(beans)
        mRealm.commitTransaction()
    }

    /**
     * The detail argument is matched against the field named data, and both conditions must hold.
     */
    override fun queryActions(action: String, detail: String): List<ActionBean> {
        val results = mRealm.where(ActionBean::class.java)
            .equalTo("action", action)
            .equalTo("data", detail).findAll()
        return mRealm.copyFromRealm(results)
    }

    override fun queryAllActions(): List<ActionBean> {
        val results = mRealm.where(ActionBean::class.java).findAll()
        return mRealm.copyFromRealm(results)
    }

    override fun queryAllProducts(): List<Product> {
        val results = mRealm.where(Product::class.java).findAll()
        return mRealm.copyFromRealm(results)
    }

    /**
     * Returns the first product with that ch, or null if there is none.
     */
    override fun queryProduct(ch: Int): Product? {
        val results = mRealm.where(Product::class.java).equalTo("ch", ch).findFirst()
        return results?.let {
            mRealm.copyFromRealm(it)
        }

    }

    override fun removeAllActions() {
        val results = mRealm.where(ActionBean::class.java).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.commitTransaction()
    }

    override fun removeAllProduct() {
        val results = mRealm.where(Product::class.java).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.commitTransaction()
    }

    override fun removeAllProductRecord() {
        val results = mRealm.where(ProductRecordBean::class.java).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.commitTransaction()
    }

    /**
     * The cutoff is the current time minus days in milliseconds, and 24L keeps the product in
     * Long; for example, 7 days subtracts 604,800,000. Records with time from 0 up to the cutoff,
     * inclusive, are deleted.
     */
    override fun removeOverTimeProductRecord(days: Int) {
        val time = TimeUtils.now() - (days * 24L * 3600 * 1000)
        val results = mRealm.where(ProductRecordBean::class.java).between("time", 0L, time).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.commitTransaction()
    }

    /**
     * Same cutoff rule as removeOverTimeProductRecord, applied to temperature records.
     */
    override fun removeOverTimeTempRecord(days: Int) {
        val time = TimeUtils.now() - (days * 24L * 3600 * 1000)
        val results = mRealm.where(TempRecordBean::class.java).between("time", 0L, time).findAll()
        mRealm.beginTransaction()
        results?.deleteAllFromRealm()
        mRealm.commitTransaction()
    }

    /**
     * Removes at most one record, the first with exactly this time.
     */
    override fun removeProductRecord(time: Long) {
        val results = mRealm.where(ProductRecordBean::class.java).equalTo("time", time).findFirst()
        mRealm.beginTransaction()
        results?.deleteFromRealm()
        mRealm.commitTransaction()
    }

    /**
     * Builds one query whose filters combine with AND, then returns the matches newest first. A
     * non-empty date limits time to that day, from 00:00:00 to 23:59:59, parsed with
     * TimeUtils.pattern().
     */
    override fun searchProductRecord(date: String, code: Int, server: Int, light: Int): List<ProductRecordBean> {
        var results = mRealm.where(ProductRecordBean::class.java)
        if (!TextUtils.isEmpty(date)) {
            val dateStart = "$date 00:00:00"
            val dateEnd = "$date 23:59:59"
            results = results.between("time", TimeUtils.parse(dateStart, TimeUtils.pattern()), TimeUtils.parse(dateEnd, TimeUtils.pattern()))
        }
        // A code of -1 keeps every code except -1, and 0 keeps only code 0. Any other value keeps
        // everything except code 0, so that exact code is not selected; for example, 5 also
        // returns code 3.
        when (code) {
            -1 -> {
                results = results.notEqualTo("code", -1)
            }
            0 -> {
                results = results.equalTo("code", 0)
            }
            else -> {
                results = results.notEqualTo("code", 0)
            }
        }
        // A value of -1 for server or light means that field is not filtered.
        if (server != -1) results = results.equalTo("server", server)
        if (light != -1) results = results.equalTo("light", light)
        val realmResults = results.findAll().sort("time", Sort.DESCENDING)
        return mRealm.copyFromRealm(realmResults)

    }

    /**
     * True only when a stored user matches both name and pwd exactly.
     */
    override fun userExist(name: String, pwd: String): Boolean {
        return mRealm.where(UserBean::class.java).equalTo("name", name).equalTo("pwd", pwd).findFirst() != null
    }
}
