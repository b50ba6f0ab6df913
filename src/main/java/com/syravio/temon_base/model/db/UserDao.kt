/*
 * Room access to the users table: insert-or-replace, list every user or those with a given name,
 * check credentials, and delete by time or clear all.
 */
package com.syravio.temon_base.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.syravio.temon_base.model.bean.UserBean

@Dao
interface UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addUser(userBean: UserBean)

    @Query("SELECT * FROM users")
    suspend fun getAllUser(): List<UserBean>

    @Query("SELECT * FROM users WHERE name = :name")
    suspend fun getUsersByName(name: String): List<UserBean>

    /**
     * COUNT(*) > 0 gives 1 or 0, which Room maps to a Boolean; two matching rows still give true.
     */
    @Query("SELECT COUNT(*) > 0 FROM users WHERE name = :name AND pwd = :pwd")
    suspend fun userExist(name: String, pwd: String): Boolean

    @Query("DELETE FROM users WHERE time = :time")
    suspend fun deleteUser(time: Long)

    @Query("DELETE FROM users")
    suspend fun deleteAllUser()
}
