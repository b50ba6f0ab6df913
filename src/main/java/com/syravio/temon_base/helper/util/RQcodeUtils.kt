/*
 * Builds QR-code bitmaps and the address text they can carry. createWXQR joins a number, type,
 * parameter and timestamp onto a fixed URL. getRQcode and createQRImage both encode text with
 * ZXing at 500 by 500 pixels and copy the bit matrix into an ARGB pixel array. getRQcode always
 * overlays a logo through addLogo. createQRImage adds the logo only for a non-zero resource id.
 */
package com.syravio.temon_base.helper.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.util.Hashtable

import kotlin.math.max
import kotlin.math.min

object RQcodeUtils {
    /**
     * 生成二维码地址（使用当前时间戳）
     */
    fun createWXQR(no: String, type: Int, param: String): String {
        // Stamps the address with the current wall-clock time in milliseconds.
        return createWXQR(no, type, param, System.currentTimeMillis())
    }

    /**
     * 生成二维码地址
     */
    fun createWXQR(no: String, type: Int, param: String, timeStamp: Long): String {
        // The parts are joined without URL encoding, so they must already be URL-safe. ("A1", 2,
        // "x", 1000) appends "?no=A1&type=2&param=x&ts=1000".
        return WX_QR_START + "?no=" + no + "&type=" + type + "&param=" + param + "&ts=" + timeStamp
    }

    /**
     * 加中间的logo图标
     */
    private const val LOGO_SIZE_DIVISOR = 8.0f

    /**
     * 设置参数编码
     */
    private const val CHARSET = "utf-8"

    /**
     * 设置二维码尺寸
     */
    private const val QRCODE_SIZE = 500


    /**
     * 微信公众号扫一扫地址
     */
    private const val WX_QR_START = "https://cloud.device-portal.example/device"
    /**
     * In getRQcode, pixels not set to this value keep the IntArray default of zero, which is
     * transparent in ARGB_8888.
     */
    private const val BLACK = -0x1000000

    fun getRQcode(context: Context, content: String, res: Int): Bitmap {
        // 配置参数
        val hst = Hashtable<EncodeHintType, Any>()
        // Hints select UTF-8 text, error-correction level H, ZXing's highest, which helps the code
        // stay readable under the centred logo, and a one-module margin.
        hst[EncodeHintType.CHARACTER_SET] = CHARSET
        // 纠错等级
        hst[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
        // 外边距
        hst[EncodeHintType.MARGIN] = 1
        // 生成二维码
        var qrBitmap: Bitmap? = null
        try {
            val matrix =
                MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, QRCODE_SIZE, QRCODE_SIZE, hst)
            // Width and height are read back from the matrix ZXing returns instead of being taken
            // from QRCODE_SIZE.
            val width = matrix.width
            val height = matrix.height
            // 二维矩阵转为一维像素数组（一直横着排）
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Pixels are stored row by row: module (x, y) goes to index y * width + x, so
                    // (3, 2) on a 500-wide matrix is index 1003.
                    if (matrix[x, y]) {
                        pixels[y * width + x] = BLACK
                    }
                }
            }
            qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        } catch (t: WriterException) {
            t.printStackTrace()
        }

        //生成图标
        val bm = BitmapFactory.decodeResource(context.resources, res)
        return addLogo(qrBitmap!!, bm)
    }

    /**
     * 生成二维码，res不为0时在中间添加logo
     */
    fun createQRImage(context: Context, url: String?, res: Int = 0, margin: Int = 2): Bitmap? {
        return try {
            // 判断URL合法性
            if (url == null || "" == url || url.length < 1) {
                return null
            }
            val hints = Hashtable<EncodeHintType, Any>()
            // 字符转码格式设置
            hints[EncodeHintType.CHARACTER_SET] = CHARSET
            // 白边大小
            hints[EncodeHintType.MARGIN] = margin
            // 生成二维码矩阵信息
            val writer = QRCodeWriter()
            val martix =
                writer.encode(url, BarcodeFormat.QR_CODE, QRCODE_SIZE, QRCODE_SIZE, hints)
            // 二维矩阵转为像素数组
            val pixels = IntArray(QRCODE_SIZE * QRCODE_SIZE)
            for (y in 0 until QRCODE_SIZE) {
                for (x in 0 until QRCODE_SIZE) {
                    // Every pixel is written: set modules get -0x1000000 and all others -0x1, so
                    // no pixel keeps the zero default.
                    if (martix[x, y]) pixels[y * QRCODE_SIZE + x] = -0x1000000 else pixels[y * QRCODE_SIZE + x] = -0x1
                }
            }
            //生成二维码图片

            //将像素数组放到图片中
            var qRCodeBmp = Bitmap.createBitmap(QRCODE_SIZE, QRCODE_SIZE, Bitmap.Config.ARGB_8888)
            qRCodeBmp.setPixels(pixels, 0, QRCODE_SIZE, 0, 0, QRCODE_SIZE, QRCODE_SIZE)
            // A zero res skips the logo and returns the plain code.
            if (res != 0) {
                qRCodeBmp = addLogo(qRCodeBmp, BitmapFactory.decodeResource(context.resources, res))
            }
            qRCodeBmp
        } catch (e: WriterException) {

            e.printStackTrace()
            null
        }
    }


    /**
     * 向二维码中间添加logo图片（图片合成）
     * @param src      二维码图片
     * @param dst      logo图片
     */
    private fun addLogo(src: Bitmap, dst: Bitmap): Bitmap {
        val srcWidth = src.width
        val srcHeight = src.height
        val dstWidth = dst.width
        val dstHeight = dst.height

        //创建可变的空白位图
        val bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
        //创建一个新的画布
        val canvas = Canvas(bitmap)
        //将二维码绘制到新的图片画布
        canvas.drawBitmap(src, 0f, 0f, null)
        //将logo按比例缩小
        val scaleFactor =
            min(srcWidth, srcHeight) / LOGO_SIZE_DIVISOR / max(dstWidth, dstHeight)
        // The logo's longer side is scaled to one eighth of the code's shorter side: a 500 by 500
        // code and a 200 by 100 logo give 500 / 8 / 200 = 0.3125, so 62.5 by 31.25.
        val scaleWidth = dstWidth * scaleFactor
        val scaleHeight = dstHeight * scaleFactor
        //计算logo中心点为二维码中心点时的左上角坐标
        val left = (srcWidth - scaleWidth) / 2
        // These offsets centre the logo: (500 - 62.5) / 2 = 218.75 and (500 - 31.25) / 2 =
        // 234.375.
        val top = (srcHeight - scaleHeight) / 2
        //将logo居中绘制在二维码上
        val rectF = RectF(left, top, left + scaleWidth, top + scaleHeight)
        //源区域为null，表示绘制整张logo
        canvas.drawBitmap(dst, null, rectF, null)
        return bitmap
    }
}
