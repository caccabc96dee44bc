package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback
import repository.RootScopeRepository

/** Stores the levels of [data]; calls the given finish on success, passes errors to [callback]. */
class LevelsFetch(
    private val owner: RootScopeRepository,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.levels throws NullPointerException before saveLevels; finish runs only from
        // LevelsCallback.onSuccess.
        owner.levelLocalDataSource.saveLevels(code, data.levels!!, LevelsCallback(finish, callback))
    }
}
