package com.syravio.temon_base.helper.util

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration

/**
 * Screen adaptation by density: the screen width is made [designWidthDp] dp wide, so a
 * layout drawn for the design width fills every screen alike. The font scale the user chose is kept.
 */
object ScreenAdaptationUtil {
    private var designWidthDp = 360f
    private var systemDensity = 0f
    private var systemScaledDensity = 0f

    fun init(application: Application, designWidthDp: Float) {
        this.designWidthDp = designWidthDp
        val metrics = application.resources.displayMetrics
        if (systemDensity == 0f) {
            systemDensity = metrics.density
            systemScaledDensity = metrics.scaledDensity
            application.registerComponentCallbacks(object : ComponentCallbacks {
                override fun onConfigurationChanged(newConfig: Configuration) {
                    if (newConfig.fontScale > 0) {
                        systemScaledDensity = application.resources.displayMetrics.scaledDensity
                    }
                }

                override fun onLowMemory() = Unit
            })
        }
        apply(application.resources.displayMetrics)
    }

    /** Applies the design density to the activity and to the application (init must have run). */
    fun setCustomDensity(activity: Activity, application: Application) {
        if (systemDensity == 0f) return
        apply(application.resources.displayMetrics)
        apply(activity.resources.displayMetrics)
    }

    @Suppress("DEPRECATION")
    private fun apply(metrics: android.util.DisplayMetrics) {
        if (metrics.widthPixels <= 0 || designWidthDp <= 0f) return
        val density = metrics.widthPixels / designWidthDp
        metrics.density = density
        metrics.scaledDensity = density * (systemScaledDensity / systemDensity)
        metrics.densityDpi = (160 * density).toInt()
    }
}
