/*
 * Declares an empty singleton object with no members or state.
 */
package com.syravio.temon_base.helper.util

object ProductUtil
