/*
 * Builds lists of installed, non-system apps as AppInfo beans. Both list methods pass PackageInfo
 * objects into getBean, which reads the label, install and update times, APK path and version
 * fields, and drops system apps. appListByBatch starts from launcher activities and looks each
 * package up through checkAppInstall, while appListLegal walks every installed package.
 */
package com.syravio.temon_base.helper.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.text.TextUtils
import com.syravio.temon_base.model.bean.AppInfo
import kotlin.jvm.JvmStatic

object AppListUtils {

    @JvmStatic
    fun getBean(packageManager: PackageManager?, packageInfo: PackageInfo?): AppInfo? {
        val pm = packageManager ?: return null
        val pi = packageInfo ?: return null
        // A null manager, package info or application info yields null before any lookup is made.
        var appInfo = pi.applicationInfo ?: return null

        try {

            val appName = appInfo.loadLabel(pm).toString()
            val firstInstallTimes = DateUtil.parseTime(packageInfo.firstInstallTime, "yyyy-MM-dd HH:mm:ss")
            val lastUpdateTimes = DateUtil.parseTime(packageInfo.lastUpdateTime, "yyyy-MM-dd HH:mm:ss")
            val apkListName= packageInfo.applicationInfo.sourceDir
            val downTime=DateUtil.parseTime(packageInfo.firstInstallTime, "yyyy-MM-dd HH:mm:ss")

            // Only apps without FLAG_SYSTEM become beans; a system app falls through to the null
            // return at the end.
            if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                val bean = AppInfo()
                bean.appName = appName
                bean.firstInstallTime = firstInstallTimes
                bean.lastUpdateTime = lastUpdateTimes
                bean.apklistName = apkListName
                bean.downTime = downTime

                bean.versionName = packageInfo.versionName
                bean.versionCode = packageInfo.versionCode
                bean.packageName = packageInfo.packageName
                return bean
            }
        } catch (e: Throwable) {
            Logger.e("Vii", e.message.toString())
        }
        return null
    }

    fun appListByBatch(context: Context): MutableList<AppInfo> {
        val list: MutableList<AppInfo> = ArrayList()
        val packageManager = context.packageManager

        val intent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // From M on, MATCH_ALL is passed so the query is not limited to default-category matches;
        // older versions pass no flags.
        val resolveInfoList: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(intent, 0)
        }

        for (i in resolveInfoList.indices) {
            val packageName = resolveInfoList[i].activityInfo.applicationInfo.packageName
            // checkAppInstall returns null for a package it cannot find, getBean then returns
            // null, and that entry is left out of the list.
            val appBean = getBean(packageManager, checkAppInstall(context, packageName))
            if (appBean != null) {
                list.add(appBean)
            }
        }
        return list
    }

    /** 获取手机的所有合法 APP */
    fun appListLegal(context: Context): MutableList<AppInfo> {
        val list = mutableListOf<AppInfo>()
        val pm = context.packageManager
        // GET_META_DATA only adds metadata to each result; system apps are filtered out later in
        // getBean.
        val packageInfoList = pm.getInstalledPackages(PackageManager.GET_META_DATA)
        for (packageInfo in packageInfoList) {
            val appBean = getBean(pm, packageInfo)
            if (appBean != null) {
                list.add(appBean)
            }
        }
        return list
    }

    fun checkAppInstall(context: Context, pkgName: String?): PackageInfo? {
        // A null or empty name returns null without asking PackageManager; a name that is not
        // installed makes getPackageInfo throw, and the catch turns that into null.
        if (TextUtils.isEmpty(pkgName)) {
            return null
        }
        return try {
            val pm = context.packageManager
            pm.getPackageInfo(pkgName!!, 0)
        } catch (e: Exception) {
            null
        }
    }
}
