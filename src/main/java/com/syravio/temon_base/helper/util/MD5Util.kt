/*
 * Builds a request signature. sign puts the map entries in key order, joins them as key=value
 * pairs, appends the partner key and returns the upper-case form of the digest from stringToMD5. A
 * null map gives an empty string.
 */
package com.syravio.temon_base.helper.util

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 *
 * MD5 工具
 */
object MD5Util {
    /**
     * get sign
     */
    fun sign(para: Map<String, Any>?, partnerKey: String): String {
        if (para == null) {
            return ""
        }
        // Sorting the keys yields the same string, and so the same signature, whatever order the
        // map iterates in.
        val keys = ArrayList(para.keys)
        keys.sort()
        val sb = StringBuffer()
        for (key in keys) {
            sb.append("$key=${para[key]}&")
        }
        // Drops the trailing '&' before adding the key, so {b=2, a=1} with key k becomes
        // a=1&b=2&key=k.
        val resultParam = sb.substring(0, sb.length - 1) + "&key=$partnerKey"
        // the key itself is not written to the output
        println("Zeph before sign: " + sb.substring(0, sb.length - 1) + "&key=***")
        val result = stringToMD5(resultParam)?.uppercase()
        println("Zeph after sign: $result")
        return result ?: ""
    }

    fun stringToMD5(text: String): String? {
        val md5Str: ByteArray
        try {
            val md5 = MessageDigest.getInstance("md5")
            md5Str = md5.digest(text.toByteArray(Charsets.UTF_8))
        } catch (e: NoSuchAlgorithmException) {
            return null
        }
        // toString(16) drops leading zero digits, so a digest whose first byte is 0x0f gives 31
        // digits, and the loop adds one zero.
        var md5StrStr = BigInteger(1, md5Str).toString(16)

        val offset = 32 - md5StrStr.length
        /*不足32位高位补零*/
        for (i in 0 until offset) {
            md5StrStr = "0$md5StrStr"
        }
        return md5StrStr
    }
}
