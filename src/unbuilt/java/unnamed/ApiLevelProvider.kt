/*
 * Reads Android's Build.VERSION.SDK_INT reflectively once; b() returns tu0() when that level is 24
 * or higher or unknown, otherwise the superclass result.
 */
package unnamed

public open class ApiLevelProvider : w60() {
    // Android SDK level read reflectively; null when unavailable or not positive.
    internal object SdkVersion {
        @JvmField
        public val sdkInt: Int? = runCatching {
            (Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int)?.takeIf { it > 0 }
        }.getOrNull()
    }

    private fun sdkIsNullOrAtLeast(version: Int): Boolean {
        // A missing or non-positive level, as when the Build class is absent off Android, counts
        // as new enough.
        val apiVersion = SdkVersion.sdkInt ?: return true
        return apiVersion >= version
    }

    override fun b() =
        if (sdkIsNullOrAtLeast(24)) tu0() else super.b()
}
