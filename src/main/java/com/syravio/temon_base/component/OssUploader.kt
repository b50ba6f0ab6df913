/*
 * Uploads one file to OSS as soon as an OssUploader is constructed. The init block runs
 * startUpload, which builds a dated object key and requests an STS token through BaseHttpHelper,
 * sending the file type as stsType. It then hands that token to AliOssCase to do the upload. The
 * token request and the upload form one Single wrapped by RetryHelper, and the outcome reaches the
 * caller only through successListener or failListener, so callers such as OssHelper just construct
 * the object and keep no reference.
 */
package com.syravio.temon_base.component

import android.annotation.SuppressLint
import android.content.Context

import com.syravio.temon_base.helper.util.AppUtil
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper

import org.koin.core.context.GlobalContext

import unnamed.InsightLogger
import unnamed.RetryHelper
import unnamed.SystemConfig

/**
 * Oss上传器.
 *
 * @param context Android Context
 * @param type 文件类型 (UL_LOG, UL_ERR, UL_SCR)
 * @param sn 设备SN
 * @param path 文件路径
 * @param ossEndpoint OSS endpoint
 * @param apiBaseUrl API base URL
 * @param baseHttpHelper BaseHttpHelper实例 (可选,为null时使用Koin)
 * @param preferencesHelper BasePreferencesHelper实例 (可选)
 * @param successListener 上传成功回调
 * @param failListener 上传失败回调
 */
@SuppressLint("CheckResult")
class OssUploader(
    private val context: Context,
    private val type: String,
    private val sn: String,
    private val path: String,
    private val ossEndpoint: String = SystemConfig.ossEndpoint,
    private val apiBaseUrl: String = SystemConfig.releaseBaseUrl,
    private val baseHttpHelper: BaseHttpHelper? = null,
    private val preferencesHelper: BasePreferencesHelper? = null,
    private val successListener: ((ossPath: String?) -> Unit)? = null,
    private val failListener: ((code: Int, message: String?) -> Unit)? = null,
) {
    /**
     * Construction alone starts the upload, and constructor properties are already set when this
     * block runs.
     */
    init {
        startUpload()
    }

    private fun log(message: String?) {
        InsightLogger.info("[NETWORK][OSS]", message ?: "")
    }

    private fun startUpload() {
        // UL_SCR gives .jpg and UL_LOG gives .log, while UL_ERR and any other type fall through to
        // .json, for example yyyy/MM/dd/<time><four digits>.json.
        val ossKey = if (type == UL_SCR) {
            "${DateUtil.getCurrentDate("yyyy/MM/dd")}/${DateUtil.getCurrentTime()}${AppUtil.generateFourDigitNumber()}.jpg"
        } else if (type == UL_LOG) {
            "${DateUtil.getCurrentDate("yyyy/MM/dd")}/${DateUtil.getCurrentTime()}${AppUtil.generateFourDigitNumber()}.log"
        } else {
            "${DateUtil.getCurrentDate("yyyy/MM/dd")}/${DateUtil.getCurrentTime()}${AppUtil.generateFourDigitNumber()}.json"
        }

        log("upload start path = $ossKey")

        val map = hashMapOf<String, String>()
        map["stsType"] = type

        // 获取BaseHttpHelper: 优先使用传入的实例,否则使用Koin
        val httpHelper = baseHttpHelper ?: try {
            GlobalContext.get().get<BaseHttpHelper>()
        } catch (e: Exception) {
            log("Failed to get BaseHttpHelper from Koin: ${e.message}")
            // Without a helper no token can be fetched, so the failure is reported as
            // ERROR_STS_TEMP_ERROR and startUpload returns before any network call.
            failListener?.invoke(ERROR_STS_TEMP_ERROR, "Failed to get BaseHttpHelper")
            return
        }

        // 使用RxJava链式调用处理上传逻辑,带重试机制
        val uploadSingle = httpHelper.getUploadToken(map)
            .map { response ->
                // 使用AliOssCase上传文件
                val ossCase = AliOssCase(context, ossEndpoint, apiBaseUrl)
                // response.data is forced non-null, so a missing token or an exception from the
                // upload is thrown inside map and ends in the error callback below.
                val result = ossCase.uploadFile(type, ossKey, sn, path, response.data!!, preferencesHelper)
                Pair(result, response.data)
            }

        RetryHelper.withRetry(
            single = uploadSingle
        ).subscribe(
            { (result, stsToken) ->
                log("callback normal...")
                // A chain that completes still counts as a failure unless AliOssCase returned a
                // result flagged success; on success the caller gets the token's prefix, not
                // ossKey.
                if (result != null && result.success) {
                    successListener?.invoke(stsToken?.prefix)
                } else {
                    failListener?.invoke(ERROR_UPLOAD_OSS_ERROR, "Oss upload error")
                }
            },
            { error ->
                log("callback error...")
                // 重试后仍然失败，返回错误
                failListener?.invoke(ERROR_STS_TEMP_ERROR, error.message)
            }
        )
    }
}
