/*
 * Room access to voices by their exact text: insert-or-replace, delete, single lookup, and clear
 * all.
 */
package com.syravio.temon_base.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.syravio.temon_base.model.bean.VoiceBean

@Dao
interface VoiceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addVoice(voiceBean: VoiceBean)

    @Query("DELETE FROM voices WHERE text = :text")
    suspend fun deleteVoice(text: String)

    /**
     * LIMIT 1 gives one row even when several share the text, and null when none match.
     */
    @Query("SELECT * FROM voices WHERE text = :text LIMIT 1")
    suspend fun getVoice(text: String): VoiceBean?

    @Query("DELETE FROM voices")
    suspend fun deleteAllVoice()
}
