/*
 * Holds an optional list of Product in datas, which is null until assigned.
 */
package com.syravio.temon_base.model.bean

class AEB {

    var datas: List<Product>? = null
}
