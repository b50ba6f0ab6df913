package unnamed

/**
 * Technical-support branding shown on the settings home; each null part falls back to the
 * screen's default (launcher icon, default support text).
 */
object BrandingHolder {
    data class Branding(val logoResId: Int? = null, val text: String? = null)

    @Volatile
    private var branding = Branding()

    fun getBranding(): Branding = branding
}
