/*
 * Sorts PortRole values in ascending order of COMHelper.portRoleSortOrder, so roles with smaller
 * order values come first.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_base.helper.serial.mainboard.core.PortRole

class PortRoleSortOrderComparator<T> : Comparator<PortRole> {
    override fun compare(o: PortRole, o1: PortRole): Int {
        return compareValues(
            COMHelper.portRoleSortOrder(o),
            COMHelper.portRoleSortOrder(o1)
        )
    }

}
