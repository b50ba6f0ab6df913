/*
 * File extensions that take an explicit charset: readText decodes the whole file into one String,
 * and writeText encodes the text and writes it through writeBytes. use closes each stream even
 * when an exception is thrown.
 */
package unnamed

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

/**
 *  文件中的文本内容读取到[String]。
 *  @return 文件的全部文本
 */
fun File.readText(charset: Charset): String {
    val text = InputStreamReader(FileInputStream(this), charset).use { it.readText() }
    return text
}

fun File.writeBytes(array: ByteArray) = FileOutputStream(this).use{ stream ->
    stream.write(array)
}

fun File.writeText(text: String, charset: Charset) = writeBytes(text.toByteArray(charset))
