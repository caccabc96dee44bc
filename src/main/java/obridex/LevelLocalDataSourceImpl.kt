package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.getDefaultModifiedAt
import com.brinovo.android.backspin.data.entities.LevelEntity
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import jaina.InsertCallback
import jaina.LevelLocalDataSource
import jaina.ResultCallback
import valvofen.LevelDao
import valvofen.ModifiedAtDao

class LevelLocalDataSourceImpl(
    private val levelDao: LevelDao,
    private val modifiedAtDao: ModifiedAtDao
) : LevelLocalDataSource {

    /**
     * Levels are replaced per scope only when the incoming modifiedAt differs from the stored one.
     * A missing stored value always counts as different.
     */
    override fun insertLevels(scopeId: Int, entities: Levels, callback: InsertCallback) {

        /**
         * insert passed in [List] of [LevelEntity] to local database
         * update local time stamp
         * */
        val modifiedAt = modifiedAtDao.getLevelsLastModified(scopeId)
        if (entities.modifiedAt != modifiedAt) {
            levelDao.deleteByScope(scopeId)

            // The scope is already emptied. An empty or failed insert leaves it empty and keeps
            // the old timestamp, so the same data is retried next time.
            when (levelDao.insertAll(entities.levels).isNotEmpty()) {
                true -> {
                    /**
                     * it will either insert [Levels.modifiedAt] to time stamp table row with
                     * @param [scopeId] or update it if there is already an existing row
                     */
                    val result =
                        modifiedAtDao.insert(ModifiedAtEntity(scopeId, levels = entities.modifiedAt))
                    // -1 means the scope's row already exists, so only its levels column is
                    // updated.
                    if (result == -1L) {
                        modifiedAtDao.setLevelsLastModified(scopeId, entities.modifiedAt)
                    }
                    callback.onSuccess()
                }
                false -> callback.onError(DataError.FAIL_TO_INSERT_LEVEL)
            }
        } else {
            // modifiedAt is unchanged, so the existing levels are kept and nothing is written.
            callback.onSuccess()
        }
    }

    /**
     * pass back a [LevelEntity] instance with @param [id]
     * */
    override fun getLevel(id: Int, callback: ResultCallback<LevelEntity?>) {
        val level: LevelEntity? = levelDao.getLevel(id)
        if (level != null) {
            callback.onResult(level)
        } else {
            callback.onError(DataError.NO_LOCAL_LEVEL_FOUND)
        }
    }

    override fun clearLevels(scopeId: Int) {
        levelDao.deleteByScope(scopeId)
        // Stores the default rather than deleting the row, so getLevels reports it and the next
        // insert reloads.
        modifiedAtDao.setLevelsLastModified(scopeId, getDefaultModifiedAt())
    }

    override fun getLevelByNumber(
        scopeId: Int,
        levelNumber: Int,
        callback: ResultCallback<LevelEntity?>
    ) {
        val level: LevelEntity? = levelDao.getLevelByNumber(scopeId, levelNumber)
        if (level != null) {
            callback.onResult(level)
        } else {
            // The lookup is by scope and level number, not id, and a miss has its own error code.
            callback.onError(DataError.NO_LOCAL_LEVEL_FOUND_BY_NUMBER)
        }
    }

    override fun getLevels(scopeId: Int, callback: ResultCallback<Levels?>) {
        val modifiedAt = modifiedAtDao.getLevelsLastModified(scopeId) ?: getDefaultModifiedAt()
        val levelList = levelDao.getLevels(scopeId)
        callback.onResult(Levels(modifiedAt, levelList))
    }

    override fun clearAll() {
        levelDao.deleteAll()
        // Resets the levels timestamp for every scope.
        modifiedAtDao.resetLevelsLastModified(getDefaultModifiedAt())
    }
}
