/*
 * Holds an optional list of ADBean in data, which is null until assigned.
 */
package com.syravio.temon_base.model.bean

class ADS {

    var data: List<ADBean>? = null

}
