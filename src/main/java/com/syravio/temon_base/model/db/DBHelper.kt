/*
 * Declares a blocking, non-suspending front end over the Room DAOs for logs, temperature records,
 * voices, users and products. Most methods declare InterruptedException, so callers must handle an
 * interrupt while an implementation waits on the database. Some parameters differ from the DAO
 * ones: a date string where LogRecordDao takes a time range, and Int end times where the DAOs take
 * Long.
 */
package com.syravio.temon_base.model.db

import com.syravio.temon_base.model.bean.LogRecordBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.TempRecordBean
import com.syravio.temon_base.model.bean.UserBean
import com.syravio.temon_base.model.bean.VoiceBean

interface DBHelper {
    @Throws(InterruptedException::class)
    fun addLogRecord(logRecord: LogRecordBean)

    @Throws(InterruptedException::class)
    fun getLogRecordSize(code: Int): Long

    /**
     * The key may be null; in LogRecordDao.searchLogRecord a null key turns off the text filter.
     */
    @Throws(InterruptedException::class)
    fun searchLogRecord(date: String, key: String?): List<LogRecordBean>

    @Throws(InterruptedException::class)
    fun removeLogRecord(time: Long)

    @Throws(InterruptedException::class)
    fun removeOverTimeLogRecord(endTime: Int)

    @Throws(InterruptedException::class)
    fun addTemp(tempRecord: TempRecordBean)

    fun deleteAllTemp()

    @Throws(InterruptedException::class)
    fun removeOverTimeTempRecord(endTime: Int)

    @Throws(InterruptedException::class)
    fun getTempForDate( date: String):List<TempRecordBean>

    fun removeAllLogRecord()

    @Throws(InterruptedException::class)
    fun addVoice(voiceBean: VoiceBean)

    @Throws(InterruptedException::class)
    fun deleteVoice(text: String)

    @Throws(InterruptedException::class)
    fun getVoice( text: String): VoiceBean?

    @Throws(InterruptedException::class)
    fun deleteAllVoice()

    fun deleteUser(time: Long)

    fun addUser(user: UserBean)

    /**
     * Matches UserDao.userExist, which tests name and pwd together in one query.
     */
    fun userExist( name: String, pwd: String): Boolean

    fun getAllUser(): List<UserBean>

    @Throws(InterruptedException::class)
    fun deleteAllUser()

    @Throws(InterruptedException::class)
    fun insertProduct(product: Product?)
    @Throws(InterruptedException::class)
    fun insertProducts(products: List<Product>)
    fun queryProduct(ch: Int): Product?
    fun queryAllProducts(): List<Product>
    @Throws(InterruptedException::class)
    fun removeAllProduct()
    @Throws(InterruptedException::class)
    fun getProductsForTier(gui: Int, tier: Int): List<Product>


}
