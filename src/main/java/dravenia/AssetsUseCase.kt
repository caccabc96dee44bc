/*
 * Fetches the assets of a root venue through AssetRepository.fetchAssets and passes the list or
 * the DataError on to the use case's callback. It uses two repository overloads, one without
 * external ids and one that takes them, and picks between them by whether the request lists any
 * ids. Both branches relay the outcome the same way.
 */
package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.AssetEntity
import datasource.AssetRepository
import datasource.DataCallback as Callback

class AssetsUseCase(private val assetRepository: AssetRepository) :
    UseCase<AssetsUseCase.RequestValues, AssetsUseCase.ResponseValue>() {

    override fun executeUseCase(requestValues: RequestValues) {
        // An empty externalIds list selects the overload without ids, so no empty id list is ever
        // passed to the repository.
        if (requestValues.externalIds.isEmpty()) {
            assetRepository.fetchAssets(
                requestValues.isForceUpdate,
                requestValues.userToken,
                requestValues.rootVenueId,
                object : Callback<List<AssetEntity>> {
                    override fun onSuccess(data: List<AssetEntity>) =
                        useCaseCallback.onSuccess(ResponseValue(data))

                    override fun onError(error: DataError) = useCaseCallback.onError(error)
                })
        } else {
            // The ids are forwarded as given, with duplicates and order unchanged.
            assetRepository.fetchAssets(
                requestValues.isForceUpdate,
                requestValues.userToken,
                requestValues.rootVenueId,
                requestValues.externalIds,
                object : Callback<List<AssetEntity>> {
                    override fun onSuccess(data: List<AssetEntity>) =
                        useCaseCallback.onSuccess(ResponseValue(data))

                    override fun onError(error: DataError) = useCaseCallback.onError(error)
                })
        }
    }

    class RequestValues(
        val isForceUpdate: Boolean,
        val userToken: String,
        val rootVenueId: Int,
        val externalIds: List<String>) : UseCase.RequestValues

    class ResponseValue(val assets: List<AssetEntity>) : UseCase.ResponseValue
}
