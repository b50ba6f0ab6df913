/*
 * Carries a CoroutineScope, exposed only within this module, as one value.
 */
package com.syravio.temon_mainboard.runtime

import kotlinx.coroutines.CoroutineScope

class CoroutineLooper(internal val scope: CoroutineScope)
