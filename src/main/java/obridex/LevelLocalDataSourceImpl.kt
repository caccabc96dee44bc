/*
 * Keeps each scope's levels in a local database through LevelDao, and records when that scope's
 * level set last changed in a timestamp row handled by ModifiedAtDao. saveLevels compares the
 * incoming timestamp with the stored one. When they differ, it replaces the scope's levels and
 * then writes the new timestamp. The read methods hand results back through DataCallback.
 * deleteLevels and clear remove rows and also reset the timestamp to defaultModifiedAt.
 */
package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.brinovo.android.backspin.data.entities.LevelEntity
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import datasource.CompletionCallback
import datasource.LevelDataSource
import datasource.DataCallback
import dao.LevelDao
import dao.ModifiedAtDao

class LevelLocalDataSourceImpl(
    private val levelDao: LevelDao,
    private val modifiedAtDao: ModifiedAtDao
) : LevelDataSource {

    override fun saveLevels(scopeId: Int, entities: Levels, callback: CompletionCallback) {

        /**
         * insert passed in [List] of [LevelEntity] to local database
         * update local time stamp
         * */
        val modifiedAt = modifiedAtDao.getLevelsLastModified(scopeId)
        // The stored value is compared as read, with no defaultModifiedAt fallback. A null (no
        // timestamp stored yet) never equals a non-null payload timestamp, so that save replaces.
        // After deleteLevels, the stored value is defaultModifiedAt, so a payload carrying
        // defaultModifiedAt counts as unchanged and nothing is inserted.
        if (entities.modifiedAt != modifiedAt) {
            // Old rows are removed before the insert, so after a successful save the scope holds
            // exactly the payload's levels.
            levelDao.deleteByScopeId(scopeId)

            when (levelDao.insertAll(entities.levels).isNotEmpty()) {
                true -> {
                    /**
                     * it will either insert [Levels.modifiedAt] to time stamp table row with
                     * @param [scopeId] or update it if there is already an existing row
                     */
                    val result =
                        modifiedAtDao.insert(ModifiedAtEntity(scopeId, levelsLastModified = entities.modifiedAt))
                    if (result == -1L) {
                        modifiedAtDao.updateLevelsLastModified(scopeId, entities.modifiedAt)
                    }
                    callback.onSuccess()
                }
                // By now the scope's old levels are deleted and the timestamp is unchanged, so a
                // retry with the same payload takes the replace path again.
                false -> callback.onError(DataError.FAIL_TO_INSERT_LEVEL)
            }
        } else {
            callback.onSuccess()
        }
    }

    /**
     * pass back a [LevelEntity] instance with @param [id]
     * */
    override fun getLevel(id: Int, callback: DataCallback<LevelEntity>) {
        val level: LevelEntity? = levelDao.getById(id)
        if (level != null) {
            callback.onSuccess(level)
        } else {
            callback.onError(DataError.NO_LOCAL_LEVEL_FOUND)
        }
    }

    override fun deleteLevels(scopeId: Int) {
        levelDao.deleteByScopeId(scopeId)
        modifiedAtDao.updateLevelsLastModified(scopeId, defaultModifiedAt)
    }

    override fun getLevelByNumber(
        scopeId: Int,
        levelNumber: Int,
        callback: DataCallback<LevelEntity>
    ) {
        val level: LevelEntity? = levelDao.getByScopeAndNumber(scopeId, levelNumber)
        if (level != null) {
            callback.onSuccess(level)
        } else {
            callback.onError(DataError.NO_LOCAL_LEVEL_FOUND_BY_NUMBER)
        }
    }

    override fun getLevels(scopeId: Int, callback: DataCallback<Levels>) {
        // Here a missing timestamp falls back to defaultModifiedAt, and an empty level list is
        // still reported through onSuccess.
        val modifiedAt = modifiedAtDao.getLevelsLastModified(scopeId) ?: defaultModifiedAt
        val levelList = levelDao.getByScopeId(scopeId)
        callback.onSuccess(Levels(modifiedAt, levelList))
    }

    override fun clear() {
        levelDao.deleteAll()
        modifiedAtDao.updateAllLevelsLastModified(defaultModifiedAt)
    }
}
