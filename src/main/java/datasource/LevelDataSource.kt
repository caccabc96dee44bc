/*
 * Level storage: a scope's levels are saved, read and deleted together, while a single level is
 * found by its id or by its number within a scope.
 */
package datasource

import com.brinovo.android.backspin.data.entities.LevelEntity
import com.brinovo.android.backspin.data.entities.Levels

interface LevelDataSource {

    fun getLevels(scopeId: Int, callback: DataCallback<Levels>)
    fun saveLevels(scopeId: Int, entities: Levels, callback: CompletionCallback)
    fun deleteLevels(scopeId: Int)
    fun getLevel(id: Int, callback: DataCallback<LevelEntity>)
    fun getLevelByNumber(scopeId: Int, levelNumber: Int, callback: DataCallback<LevelEntity>)
    fun clear()
}
