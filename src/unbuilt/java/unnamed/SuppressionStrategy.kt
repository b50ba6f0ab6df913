package unnamed

open class SuppressionStrategy : SuppressionBase() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Delegates only below API 19; at 19 or above, or off Android where sdkInt is null, this
        // override records the exception on the cause directly.
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        if (isAtLeastSdk(19)) (cause as java.lang.Throwable).addSuppressed(exception)
        else super.addSuppressed(cause, exception)
    }

    fun isAtLeastSdk(version: Int): Boolean {
        // An unknown API level counts as new enough.
        val sdk = SdkVersion.sdkInt ?: return true
        return sdk >= version
    }

    // Android API level read by reflection; null when not on Android or not positive.
    object SdkVersion {
        @JvmField
        val sdkInt: Int? = try {
            val version = Class.forName("android.os.Build\$VERSION")
            val field = version.getField("SDK_INT")
            (field.get(null) as? Int)?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }
}
