/*
 * Room queries on log_records keyed by time: insert-or-replace, delete by exact time or up to a
 * cutoff, search newest first, count per type, and clear all.
 */
package com.syravio.temon_base.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.syravio.temon_base.model.bean.LogRecordBean

@Dao
interface LogRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addLogRecord(recordBean: LogRecordBean)

    @Query("DELETE FROM log_records WHERE time = :time")
    suspend fun removeLogRecord(time: Long)

    /**
     * BETWEEN is inclusive, so a record whose time equals endTime is removed too.
     */
    @Query("DELETE FROM log_records WHERE time BETWEEN 0 AND :endTime")
    suspend fun removeOverTimeLogRecord(endTime: Long)

    @Query(
        """
        SELECT * FROM log_records 
        WHERE (:dateStart = 0 OR time BETWEEN :dateStart AND :dateEnd)
        AND (:key IS NULL OR details LIKE '%' || :key || '%')
        ORDER BY time DESC
    """
    )
    suspend fun searchLogRecord(
        dateStart: Long = 0L,
        dateEnd: Long = 0L,
        key: String? = null
    ): List<LogRecordBean>

    @Query("SELECT COUNT(*) FROM log_records WHERE type = :code")
    suspend fun getLogRecordSize(code: Int): Long

    @Query("DELETE FROM log_records")
    suspend fun removeAllLogRecord()
}
