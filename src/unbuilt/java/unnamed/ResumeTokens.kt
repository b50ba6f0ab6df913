package unnamed

import kotlin.jvm.JvmField

/**
 * Resume token sentinel returned by channel operations to signal resume.
 */
internal object ResumeTokens {
    /**
     * JvmField exposes the token as a plain static field, without a getter.
     */
    @JvmField
    val RESUME_TOKEN: SymbolTag = SymbolTag("RESUME_TOKEN")
}
