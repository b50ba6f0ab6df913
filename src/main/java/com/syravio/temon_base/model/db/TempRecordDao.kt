/*
 * Room access to temp_records: insert-or-replace, fetch by a prefix of column t, delete up to an
 * inclusive time cutoff, and clear all.
 */
package com.syravio.temon_base.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.syravio.temon_base.model.bean.TempRecordBean

@Dao
interface TempRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addTemp(tempRecordBean: TempRecordBean)

    /**
     * Matches every t value that starts with date, so a shorter date string selects more rows.
     */
    @Query("SELECT * FROM temp_records WHERE t LIKE :date || '%'")
    suspend fun getTempForDate(date: String): List<TempRecordBean>

    @Query("DELETE FROM temp_records WHERE time BETWEEN 0 AND :endTime")
    suspend fun removeOverTimeTempRecord(endTime: Long)

    @Query("DELETE FROM temp_records")
    suspend fun deleteAllTemp()
}
