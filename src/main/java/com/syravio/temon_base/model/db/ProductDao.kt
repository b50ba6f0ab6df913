/*
 * Room access to products ordered by ch: lookup by ch, insert-or-replace for one or many products,
 * clear all, and read an inclusive ch range.
 */
package com.syravio.temon_base.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.syravio.temon_base.model.bean.Product

@Dao
interface ProductDao {

    @Query("SELECT * FROM products ORDER BY ch ASC")
    suspend fun queryAllProducts(): List<Product>

    @Query("SELECT * FROM products WHERE ch = :ch LIMIT 1")
    suspend fun queryProduct(ch: Int): Product?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProduct(product: Product)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProducts(products: List<Product>)

    @Query("DELETE FROM products")
    suspend fun removeAllProduct()

    /**
     * Both bounds are inclusive: fromIndex 1 and toIndex 8 return rows with ch 1 through 8.
     */
    @Query("SELECT * FROM products WHERE ch BETWEEN :fromIndex AND :toIndex ORDER BY ch ASC")
    suspend fun getProductsForTier(fromIndex: Int, toIndex: Int): List<Product>
}
