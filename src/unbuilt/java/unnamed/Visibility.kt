/*
 * Enumerates four declaration visibility levels, from PUBLIC to PRIVATE.
 */
package unnamed

enum class Visibility { PUBLIC, PROTECTED, INTERNAL, PRIVATE }
