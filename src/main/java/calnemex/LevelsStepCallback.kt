package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback

/**
 * Callback on [Levels] fetching, part of the [RootScopeData] fetching.
 */
class LevelsStepCallback(
    private val rootScopeData: RootScopeData,
    private val finish: () -> Unit
) : Callback<Levels> {

    /**
     * Called on [Levels] fetch success.
     * @param data fetched [Levels]
     */
    override fun onSuccess(data: Levels) {
        // The fetched levels replace the field on the shared RootScopeData before the step is
        // marked finished.
        rootScopeData.levels = data
        finish()
    }

    /**
     * Called on [Levels] fetch error. Need to call finish in any case.
     * @param error the error occurred during fetching
     */
    override fun onError(error: DataError) {
        // The error is dropped and levels keeps its previous value; without finish the combined
        // fetch would never complete.
        finish()
    }
}
