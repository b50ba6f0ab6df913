/*
 * String status values stored in the status column and compared literally by DAO queries.
 */
package vi.com.temon.model.db

object MaterialPickupTaskStatus {
    const val WAITING = "WAITING"
    const val EXECUTING = "EXECUTING"
    const val COMPLETED = "COMPLETED"
    const val RESULT_PENDING = "RESULT_PENDING"
    const val REPORT_ERROR = "REPORT_ERROR"
}
