/*
 * Implements DBHelper over a Room AppDatabase by running each DAO call inside runBlocking, so
 * every method makes its caller's thread wait for the result. The database is built lazily on
 * first use, and each DAO is fetched lazily from it and shared by all methods. Passwords go
 * through PasswordHasher before users are stored, and userExist re-hashes a matching stored
 * password that is not yet hashed. Product lookups by cabinet and tier filter the full product
 * list in memory, while the cleanup and search methods turn a day count or a date string into
 * millisecond bounds for the DAO.
 */
package com.syravio.temon_base.model.db

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.model.bean.LogRecordBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.TempRecordBean
import com.syravio.temon_base.model.bean.UserBean
import com.syravio.temon_base.model.bean.VoiceBean
import com.syravio.temon_base.model.bean.cabinetIndexForChannel
import com.syravio.temon_base.model.bean.tierNumberForChannel

import kotlinx.coroutines.runBlocking

import unnamed.PasswordHasher

class RoomHelper(private val context: Context) : DBHelper {

    // 数据库和DAO懒加载初始化
    private val database: AppDatabase by lazy {
        // If the first build throws, the error is logged and one more attempt is made after 100
        // ms. A second failure escapes the lazy initializer, and because lazy does not keep a
        // thrown exception, the next access tries again.
        try{
            AppDatabase.getDatabase(context)
        }catch (e: Exception){
            Log.e("RoomHelper" ,"Database initialization failed",e)
            Thread.sleep(100)
            AppDatabase.getDatabase(context)
        }
    }
    private val logRecordDao by lazy { database.logRecordDao() }
    private val tempRecordDao by lazy { database.tempRecordDao() }
    private val voiceDao by lazy { database.voiceDao() }
    private val userDao by lazy { database.userDao() }
    private val productDao by lazy { database.productDao() }

    // 日志记录相关操作
    override fun addLogRecord(recordBean: LogRecordBean) = runBlocking {
        logRecordDao.addLogRecord(recordBean)
    }

    // 温度记录相关操作
    override fun addTemp(tempRecordBean: TempRecordBean) = runBlocking {
        tempRecordDao.addTemp(tempRecordBean)
    }

    // 用户信息相关操作
    override fun addUser(userBean: UserBean) = runBlocking {
        // The hashed value is written back into the passed bean, so the caller's object also ends
        // up holding the hash.
        userBean.pwd = PasswordHasher.hashIfNeeded(userBean.pwd)
        userDao.addUser(userBean)
    }

    // 语音信息相关操作
    override fun addVoice(voiceBean: VoiceBean) = runBlocking {
        voiceDao.addVoice(voiceBean)
    }

    override fun deleteAllTemp() = runBlocking {
        tempRecordDao.deleteAllTemp()
    }

    // 删除所有用户信息
    override fun deleteAllUser() = runBlocking {
        userDao.deleteAllUser()
    }

    // 删除所有语音信息
    override fun deleteAllVoice() = runBlocking {
        voiceDao.deleteAllVoice()
    }

    // 按时间戳删除用户信息
    override fun deleteUser(time: Long) = runBlocking {
        userDao.deleteUser(time)
    }

    // 按文本删除语音信息
    override fun deleteVoice(text: String) = runBlocking {
        voiceDao.deleteVoice(text)
    }

    // 获取所有用户信息
    override fun getAllUser() = runBlocking<List<UserBean>> {
        userDao.getAllUser()
    }

    // 获取日志记录数量
    override fun getLogRecordSize(code: Int) = runBlocking {
        logRecordDao.getLogRecordSize(code)
    }

    // 获取指定柜子 / 层的商品列表
    override fun getProductsForTier(gui: Int, tier: Int):List<Product> {
        // All products are loaded and then filtered, with a negative gui matching every cabinet
        // and a tier of zero or less matching every tier. For example, gui = -1 and tier = 2 keeps
        // each product whose channel maps to tier 2 in any cabinet.
        return runBlocking {
            productDao.queryAllProducts()
        }.filter { p ->
            (gui < 0 || cabinetIndexForChannel(p.ch) == gui) &&
                    (tier  <= 0 || tierNumberForChannel(p.ch)  == tier)
        }

    }

    // 获取指定日期的温度记录
    override fun getTempForDate(date: String) = runBlocking {
        tempRecordDao.getTempForDate(date)
    }

    // 按文本获取语音信息
    override fun getVoice(text: String) = runBlocking {
        voiceDao.getVoice(text)
    }
    override fun insertProduct(product: Product?) {
        // A null product is ignored without any write.
        product ?: return
        runBlocking { productDao.insertProduct(product) }
    }

    override fun insertProducts(bean: List<Product>) {
        runBlocking {
            // Replaces the table's contents by clearing it first, so passing an empty list leaves
            // no products.
            productDao.removeAllProduct()
            productDao.insertProducts(bean)
        }
    }

    override fun queryAllProducts(): List<Product> {
        return runBlocking {
            productDao.queryAllProducts()
        }

    }

    // 根据 ch 查询
    override fun queryProduct(ch: Int): Product? {
        return runBlocking {
            productDao.queryProduct(ch)
        }
    }

    override fun removeAllLogRecord() = runBlocking {
        logRecordDao.removeAllLogRecord()
    }

    override fun removeAllProduct() {
        runBlocking { productDao.removeAllProduct() }
    }

    override fun removeLogRecord(time: Long) = runBlocking {
        logRecordDao.removeLogRecord(time)
    }

    // 删除超过指定天数的日志记录
    override fun removeOverTimeLogRecord(saveDay: Int) = runBlocking {
        val currentTime = DateUtil.getCurrentTime()
        // The 24L literal makes the product a Long, so large day counts do not overflow Int. For
        // example, saveDay = 7 gives currentTime minus 604,800,000 ms.
        val targetTime = currentTime - saveDay * 24L * 3600 * 1000
        logRecordDao.removeOverTimeLogRecord(targetTime)
    }

    // 删除超过指定天数的温度记录
    override fun removeOverTimeTempRecord(saveDay: Int) = runBlocking {
        val currentTime = DateUtil.getCurrentTime()
        // This uses the same cutoff arithmetic as removeOverTimeLogRecord.
        val targetTime = currentTime - saveDay * 24L * 3600 * 1000
        tempRecordDao.removeOverTimeTempRecord(targetTime)
    }

    override fun searchLogRecord(date: String, key: String?) = runBlocking {
        // A non-empty date is expanded to that whole day, from 00:00:00 to 23:59:59 in
        // FORMAT_NORMAL, while an empty date passes 0 for both bounds.
        val minTime = if (!TextUtils.isEmpty(date)){
            DateUtil.dateStrToTime(date + " 00:00:00", DateUtil.FORMAT_NORMAL)
        }else{
            0L
        }
        val maxTime = if (!TextUtils.isEmpty(date)){
            DateUtil.dateStrToTime(date + " 23:59:59", DateUtil.FORMAT_NORMAL)
        }else{
            0L
        }
        logRecordDao.searchLogRecord(minTime, maxTime, key)
    }

    // 验证用户是否存在
    override fun userExist(name: String, pwd: String) = runBlocking {
        // Several users may share a name, and the first one whose stored password verifies against
        // pwd is taken.
        val candidates = userDao.getUsersByName(name)
        val matched = candidates.firstOrNull { PasswordHasher.verifyPassword(pwd, it.pwd) }
        if (matched != null) {
            // A matched user whose stored password is not yet hashed is saved again with a new
            // hash of the supplied pwd.
            if (!PasswordHasher.isHashed(matched.pwd)) {
                matched.pwd = PasswordHasher.hashPassword(pwd)
                userDao.addUser(matched)
            }
            true
        } else {
            false
        }
    }
}
