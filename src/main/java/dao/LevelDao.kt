/*
 * Declares level storage keyed by scope: nullable lookups by scope and level number or by id, a
 * list by scope, inserts, and deletes by scope or all at once.
 */
package dao

import com.brinovo.android.backspin.data.entities.LevelEntity

interface LevelDao : EntityDao<LevelEntity> {
    fun getByScopeAndNumber(scopeId: Int, levelNumber: Int): LevelEntity?

    fun getByScopeId(scopeId: Int): List<LevelEntity>

    fun insertAll(levels: List<LevelEntity>): LongArray

    fun getById(levelId: Int): LevelEntity?

    fun deleteAll()

    fun deleteByScopeId(scopeId: Int)
}
