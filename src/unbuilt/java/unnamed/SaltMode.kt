package unnamed

/**
 * Only two modes exist, so any switch over this must cover both.
 */
enum class SaltMode {
    PLAIN,   // 不加盐
    SALTED   // 加盐
}
