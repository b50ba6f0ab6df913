package com.syravio.temon_base.helper.util

/**
 * File-private, so it is visible only within this file.
 */
private const val TAG = "FileDownloadUtil"
