/*
 * Holds one contact's id, display name and nullable list of Phone entries.
 */
package com.syravio.temon_base.model.bean

class Contact {
	var mContactId: String? = null
	var phones: MutableList<Phone>? = null

	var display_name: String? = null

	override fun toString(): String {
		return "Contact(mContactId=$mContactId, phones=$phones, display_name=$display_name)"
	}
}
