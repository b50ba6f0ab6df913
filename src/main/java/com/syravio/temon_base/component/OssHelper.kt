package com.syravio.temon_base.component

import android.content.Context

import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper

import kotlin.jvm.JvmStatic

import org.koin.core.context.GlobalContext

import unnamed.SystemConfig

/**
 * Each entry point builds an OssUploader, and its init starts the upload at once. Results arrive
 * only through the listeners, and nothing is returned.
 */
object OssHelper {

    /**
     * 上传日志文件.
     *
     * @param context Android Context
     * @param sn 设备SN
     * @param filePath 文件路径
     * @param successListener 上传成功回调
     * @param failListener 上传失败回调
     */
    @JvmStatic
    fun uploadDeviceLog(
        context: Context,
        sn: String,
        filePath: String,
        successListener: ((ossPath: String?) -> Unit)? = null,
        failListener: ((code: Int, message: String?) -> Unit)? = null
    ) {
        // No helpers are passed here. OssUploader then resolves BaseHttpHelper from Koin itself,
        // and preferencesHelper stays null for log uploads.
        uploadFile(
            context,
            UL_LOG,
            sn,
            filePath,
            successListener = successListener,
            failListener = failListener
        )
    }

    /**
     * 上传错误日志文件.
     *
     * @param context Android Context
     * @param sn 设备SN
     * @param filePath 文件路径
     * @param successListener 上传成功回调
     * @param failListener 上传失败回调
     */
    @JvmStatic
    fun uploadErrorLog(
        context: Context,
        sn: String,
        filePath: String,
        successListener: ((ossPath: String?) -> Unit)? = null,
        failListener: ((code: Int, message: String?) -> Unit)? = null
    ) {
        // 从Koin获取实例,获取失败时为null
        val baseHttpHelper: BaseHttpHelper? = try {
            // GlobalContext.get() throws if Koin is not started, and get() throws if no definition
            // exists. Either case yields null here, so OssUploader retries the lookup and reports
            // ERROR_STS_TEMP_ERROR if it fails again.
            GlobalContext.get().get<BaseHttpHelper>()
        } catch (e: Exception) {
            null
        }
        // A null preferencesHelper is passed on unchanged to AliOssCase.uploadFile; the error and
        // screenshot paths never fail because of it.
        val preferencesHelper: BasePreferencesHelper? = try {
            GlobalContext.get().get<BasePreferencesHelper>()
        } catch (e: Exception) {
            null
        }
        uploadFile(
            context,
            UL_ERR,
            sn,
            filePath,
            baseHttpHelper = baseHttpHelper,
            preferencesHelper = preferencesHelper,
            successListener = successListener,
            failListener = failListener
        )
    }

    /**
     * 上传截图文件.
     *
     * @param context Android Context
     * @param sn 设备SN
     * @param filePath 文件路径
     * @param successListener 上传成功回调
     * @param failListener 上传失败回调
     */
    @JvmStatic
    fun uploadScreenshot(
        context: Context,
        sn: String,
        filePath: String,
        successListener: ((ossPath: String?) -> Unit)? = null,
        failListener: ((code: Int, message: String?) -> Unit)? = null
    ) {
        // 从Koin获取实例,获取失败时为null
        val baseHttpHelper: BaseHttpHelper? = try {
            GlobalContext.get().get<BaseHttpHelper>()
        } catch (e: Exception) {
            null
        }
        val preferencesHelper: BasePreferencesHelper? = try {
            GlobalContext.get().get<BasePreferencesHelper>()
        } catch (e: Exception) {
            null
        }
        uploadFile(
            context, UL_SCR, sn, filePath,
            baseHttpHelper = baseHttpHelper,
            preferencesHelper = preferencesHelper,
            successListener = successListener,
            failListener = failListener
        )
    }

    /**
     * 通用文件上传方法.
     *
     * @param context Android Context
     * @param type 文件类型 (UL_LOG, UL_ERR, UL_SCR)
     * @param sn 设备SN
     * @param filePath 文件路径
     * @param ossEndpoint OSS endpoint
     * @param apiBaseUrl API base URL
     * @param baseHttpHelper BaseHttpHelper实例 (为null时使用Koin注入)
     * @param preferencesHelper BasePreferencesHelper实例
     * @param successListener 上传成功回调
     * @param failListener 上传失败回调
     */
    @JvmStatic
    fun uploadFile(
        context: Context,
        type: String,
        sn: String,
        filePath: String,
        ossEndpoint: String = SystemConfig.ossEndpoint,
        apiBaseUrl: String = SystemConfig.releaseBaseUrl,
        baseHttpHelper: BaseHttpHelper? = null,
        preferencesHelper: BasePreferencesHelper? = null,
        successListener: ((ossPath: String?) -> Unit)? = null,
        failListener: ((code: Int, message: String?) -> Unit)? = null
    ) {
        // The instance is not kept. Constructing it is the whole call, since its init launches the
        // upload chain.
        OssUploader(
            context,
            type,
            sn,
            filePath,
            ossEndpoint,
            apiBaseUrl,
            baseHttpHelper,
            preferencesHelper,
            successListener,
            failListener
        )
    }
}
