/*
 * Fetches the asset zones of one root venue through AssetRepositoryImpl.getZones and passes the
 * list or the DataError on to the use case's callback. Unlike the alarm lookup, it sends no user
 * token or asset ids, only the force-update flag and the venue id.
 */
package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.AssetZoneEntity
import datasource.DataCallback as Callback
import calnemex.AssetRepositoryImpl as AssetZoneRepository

/**
 * Return the list of asset zones for a given root venue id.
 */
class AssetZoneUseCase(private val assetRepository: AssetZoneRepository) : UseCase<AssetZoneUseCase.RequestValues, AssetZoneUseCase.ResponseValue>() {
    override fun executeUseCase(requestValues: RequestValues) {
        assetRepository.getZones(requestValues.isForceUpdate, requestValues.rootVenueId, object : Callback<List<AssetZoneEntity>> {
            override fun onSuccess(data: List<AssetZoneEntity>) {
                // The list is wrapped as given, without filtering.
                useCaseCallback.onSuccess(ResponseValue(data))
            }

            override fun onError(error: DataError) {
                useCaseCallback.onError(error)
            }

        })
    }


    class RequestValues(val isForceUpdate: Boolean, val rootVenueId: Int) : UseCase.RequestValues
    class ResponseValue(val zones: List<AssetZoneEntity>) : UseCase.ResponseValue
}
