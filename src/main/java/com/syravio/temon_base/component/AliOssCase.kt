/*
 * Uploads one local file to an OSS bucket with temporary STS credentials and asks the storage
 * service to call the app's backend once the object is stored. uploadFile builds the credential
 * provider and client, then puts the object under the token's prefix plus the file name. It
 * attaches a JSON callback body that describes the device and the file. The call blocks on
 * putObject, so it must run off the main thread. A 200 response body becomes an OssBean; every
 * other outcome is logged and yields null.
 */
package com.syravio.temon_base.component

import android.content.Context
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import com.syravio.temon_base.helper.util.FormatUtil
import com.syravio.temon_base.model.bean.OssBean
import com.syravio.temon_base.model.bean.SecurityToken
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import unnamed.AppInfoProvider
import unnamed.ClientErrorException
import unnamed.InsightLogger
import unnamed.OssClientWrapper
import unnamed.PutRequest
import unnamed.ServiceErrorException
import unnamed.StsCredentialProvider
import unnamed.SystemConfig

/**
 * 阿里云OSS上传用例
 */
class AliOssCase(private val context: Context, private val ossEndpoint: String = SystemConfig.ossEndpoint, private val apiBaseUrl: String = SystemConfig.releaseBaseUrl) {

    private val TAG = AliOssCase::class.java.simpleName

    /**
     * 日志调试
     */
    private fun log(msg: String?) {
        InsightLogger.debug("[NETWORK][OSS]", msg ?: "")
    }

    /**
     * Reused across calls to parse the response body into OssBean.
     */
    private var mGson = Gson()

    /**
     * 上传文件到OSS
     */
    @WorkerThread
    fun uploadFile(fileType: String, fileName: String, sn: String, uploadFilePath: String,
                   token: SecurityToken, preferencesHelper: BasePreferencesHelper? = null, success: Runnable? = null): OssBean? {

        log("$fileType,url:$uploadFilePath")

        //构造客户端
        val credentialProvider = StsCredentialProvider(token.accessKeyId, token.accessKeySecret, token.securityToken)

        val ossClient = OssClientWrapper(context, ossEndpoint, credentialProvider)

        //构造上传请求
        val key = token.prefix + fileName
        // The object key is token.prefix + fileName, so a prefix "logs/" and "a.zip" give
        // "logs/a.zip". The same key is sent as "filename" in the callback body, so the backend
        // sees exactly where the object was stored.
        val putRequest = PutRequest(token.bucket, key, uploadFilePath)

        //设置回调参数
        val callbackParam = mutableMapOf<String, String>()

        //回调内容
        val callbackBody = mutableMapOf<String, String>()
        callbackBody["type"] = fileType
        // A null imei is sent as an empty string, so the callback body stays a String-to-String
        // map.
        callbackBody["imei"] = AppInfoProvider.imei ?: ""
        callbackBody["sn"] = sn
        callbackBody["filename"] = key

        // The helper's apiIp is used only when a helper is passed; otherwise the constructor's
        // base URL is used.
        val apiBaseUrl = if (preferencesHelper == null) this.apiBaseUrl
            else SystemConfig.resolveBaseUrl(preferencesHelper.netConfigBean?.apiIp)

        /// 回调地址
        callbackParam["callbackUrl"] = apiBaseUrl + "/memberapi/oss/callback"

        // The callback body travels as a JSON string inside callbackParam, and callbackBodyType
        // tells the service how to post it.
        val bodyAsJson = FormatUtil.getGsonString(callbackBody)
        callbackParam["callbackBodyType"] = "application/json"
        callbackParam["callbackBody"] = bodyAsJson

        log("1------------------ Alibaba Cloud request parameters----=" + FormatUtil.getGsonString(callbackParam))

        putRequest.callbackParam = callbackParam

        // Progress example: 512 of 2048 bytes gives 25.0. Once currentSize reaches totalSize,
        // success runs from inside this callback, before putObject returns and before the status
        // code is known.
        putRequest.progressCallback = { request, currentSize: Long, totalSize: Long ->
            val progress = currentSize / totalSize.toDouble() * 100
            log("2------------------ currentSize: $currentSize totalSize: $totalSize progress：${progress}%")

            val callbackParamX = request.callbackParam
            log("3------------------ callbackParam: ${FormatUtil.getGsonString(callbackParamX)}")

            if (currentSize >= totalSize) {
                log("percent ok, continue...")
                success?.run()
            }
        }

        try {
            log("33------------------ params inject ok, start putObject()")
            // Synchronous call, so the caller waits here for the whole upload and gets the result
            // only through the return value.
            val response = ossClient.putObject(putRequest)
            log("34------------------ putObject() ok, continue...")
            log("4------------------ requestId:" + response.requestId)
            // Only status 200 is parsed. Any other status logs the body and falls through to
            // return null.
            if (response.statusCode == 200) {
                val result = response.responseBody
                log("5------------------OSS SUCCESS $fileType： $result")
                // If the body does not parse as an OssBean, Gson throws and the generic Exception
                // handler below logs it, so the method returns null.
                return mGson.fromJson<OssBean>(result, OssBean::class.java)
            } else {
                log("5------------------OSS FAIL $fileType：${response.responseBody}")
            }
        } catch (e: ClientErrorException) {
            //客户端异常，比如网络环境等问题
            e.printStackTrace()
            log("6------------------ ${e.message}")
        } catch (e: ServiceErrorException) {
            //服务器异常
            log("7------------------ RequestId:${e.requestId}，ErrorCode:${e.errorCode}， HostId:${e.hostId}，RawMessage:${e.rawMessage}")
        } catch (e: Exception) {
            // Catches anything else, including parse failures, so callers see null rather than an
            // exception.
            log("8------------------ ${e.message}")
        }

        return null

    }
}
