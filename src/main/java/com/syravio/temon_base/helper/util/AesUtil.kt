/*
 * Defines a private tag string for use by this file's code.
 */
package com.syravio.temon_base.helper.util

private const val TAG = "AesUtil"
