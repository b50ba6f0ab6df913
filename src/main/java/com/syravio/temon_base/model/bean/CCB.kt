/*
 * Holds a single nullable string, valid, which stays null until assigned.
 */
package com.syravio.temon_base.model.bean

class CCB {
	var valid : String? = null
}
