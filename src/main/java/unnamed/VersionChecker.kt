package unnamed

/**
 * Compares numeric build version codes.
 */
object VersionChecker {
    /**
     * Returns true when the candidate version code is not lower than the current one.
     *
     * @param candidateVersionCode Numeric versionCode of the candidate build.
     * @param currentVersionCode Numeric versionCode of the running build.
     * @return True when the candidate is at least the current version.
     */
    fun isVersionAtLeast(candidateVersionCode: Long, currentVersionCode: Long): Boolean =
        candidateVersionCode >= currentVersionCode
}
