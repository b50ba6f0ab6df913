/*
 * Lists log severities in declared order, from VERBOSE up to CRASH.
 */
package unnamed

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, CRASH }
