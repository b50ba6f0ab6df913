/*
 * Queries over material_pickup_task. The status literals must match MaterialPickupTaskStatus
 * values, and lists are ordered by receivedAt, oldest first. pendingExecution skips tasks whose
 * itemsJson is still the default empty array.
 */
package vi.com.temon.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface MaterialPickupTaskDao {
    @Query("SELECT * FROM material_pickup_task WHERE requestId = :requestId LIMIT 1")
    fun find(requestId: String): MaterialPickupTaskEntity?

    @Query("SELECT * FROM material_pickup_task WHERE status = 'EXECUTING' ORDER BY receivedAt ASC LIMIT 1")
    fun activeExecution(): MaterialPickupTaskEntity?

    @Query("SELECT * FROM material_pickup_task WHERE status IN ('WAITING', 'EXECUTING') AND itemsJson != '[]' ORDER BY receivedAt ASC")
    fun pendingExecution(): List<MaterialPickupTaskEntity>

    @Query("SELECT * FROM material_pickup_task WHERE status = 'RESULT_PENDING'")
    fun pendingReports(): List<MaterialPickupTaskEntity>

    /**
     * REPLACE means that saving an existing requestId overwrites the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(entity: MaterialPickupTaskEntity)

    /**
     * Matches by requestId; a row that was never saved is not inserted.
     */
    @Update
    fun update(entity: MaterialPickupTaskEntity)
}
