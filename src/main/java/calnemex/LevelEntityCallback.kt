package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.LevelEntity
import datasource.DataCallback as Callback

/**
 * Callback on [LevelEntity] fetching
 */
class LevelEntityCallback(
    private val callback: Callback<in LevelEntity>
) : Callback<LevelEntity> {

    /**
     * Called on fetch success.
     * @param data fetched [LevelEntity]
     */
    override fun onSuccess(data: LevelEntity) {
        // The `in` variance lets a callback for any supertype of LevelEntity receive this value.
        callback.onSuccess(data)
    }

    /**
     * Called on fetch error. Pass the error to the caller.
     * @param error the error occurred
     */
    override fun onError(error: DataError) {
        // The error is passed on unchanged, with no retry or mapping.
        callback.onError(error)
    }
}
