/*
 * Row for one pickup request, keyed by requestId. Items and results are stored as JSON text, and
 * the index fields plus currentUnitStarted record how far execution has progressed.
 */
package vi.com.temon.model.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "material_pickup_task")
data class MaterialPickupTaskEntity(
    @PrimaryKey
    val requestId: String,
    val orderNo: String,
    val imei: String,
    val receivedAt: Long,
    val itemsJson: String = "[]",
    val currentItemIndex: Int = 0,
    val currentUnitIndex: Int = 0,
    val currentUnitStarted: Boolean = false,
    val resultItemsJson: String = "[]",
    val resultTime: Long = 0L,
    val resultRequestJson: String? = null,
    val status: String = MaterialPickupTaskStatus.WAITING,
    val lastError: String? = null,
)
