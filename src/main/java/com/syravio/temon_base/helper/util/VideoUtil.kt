/*
 * Collects media files from a directory: getVideoPathFromSD creates the directory if it is
 * missing, lists its entries, and keeps the full path of each one whose extension
 * checkIsVideoAndPicFile accepts (videos and pictures). Any exception yields an empty list, and a
 * null listing returns the empty list built so far.
 */
package com.syravio.temon_base.helper.util

import android.util.Log
import java.io.File
import java.util.Locale
import kotlin.jvm.JvmOverloads

object VideoUtil {

    fun checkIsVideoAndPicFile(fName: String): Boolean {
        val isVideoFile: Boolean
        // Takes the lower-cased text after the last dot, so "Clip.MP4" gives "mp4"; a name with no
        // dot yields the whole name, since lastIndexOf returns -1.
        val end = fName.substring(fName.lastIndexOf(".") + 1,
            fName.length).lowercase(Locale.getDefault())
        isVideoFile = when {
            end == "mp4" || end == "avi" || end == "3gp" || end == "jpg" || end == "png" || end == "jpeg" -> true
            else -> false
        }
        return isVideoFile
    }

    @JvmOverloads
    fun getVideoPathFromSD(path: String): List<String> {

        val videoNames: MutableList<String> = ArrayList()
        val file = File(path)

        try {
            // Create the directory if it doesn't exist
            if (!file.exists()) {
                file.mkdirs()
            }

            val videoFileList = File(path).listFiles()
            if (videoFileList != null) {
                for (videoFile in videoFileList) {
                    if (checkIsVideoAndPicFile(videoFile.path)) {
                        videoNames.add(videoFile.path)
                    }
                }
            } else {
                Log.e("VideoUtil", "============= Error: File.listFiles() returned null")
            }

        } catch (e: Exception) {
            Log.e("VideoUtil", "============= Error: ${e.message}")
            return emptyList()
        }

        return videoNames

    }
}
