/*
 * Loads asset zone alarms through AssetRepositoryImpl.getAlarms and passes the resulting list, or
 * the failure, on to the use case's callback. The request carries a force-update flag, a user
 * token, a root venue id and the asset ids. All four are forwarded in that order together with an
 * anonymous DataCallback. Nothing is filtered or changed between the repository and the caller.
 */
package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import datasource.DataCallback as Callback
import calnemex.AssetRepositoryImpl as AssetZoneRepository

/**
 * Fetch a list of asset zone alarms for a given userToken, root venue id and list of assetIds.
 */
class AssetZoneAlarmUseCase(private val assetRepository: AssetZoneRepository) : UseCase<AssetZoneAlarmUseCase.RequestValues, AssetZoneAlarmUseCase.ResponseValue>() {

    override fun executeUseCase(requestValues: RequestValues) {
        // Both branches make the same getAlarms call with the same arguments, so an empty assetIds
        // list also reaches the repository.
        if (requestValues.assetIds.isEmpty()) {
            assetRepository.getAlarms(requestValues.isForceUpdate, requestValues.userToken, requestValues.rootVenueId,
                    requestValues.assetIds,
                    object : Callback<List<AssetZoneAlarmEntity>> {
                        override fun onSuccess(data: List<AssetZoneAlarmEntity>) {
                            useCaseCallback.onSuccess(ResponseValue(data))
                        }

                        override fun onError(error: DataError) {
                            useCaseCallback.onError(error)
                        }
                    })
        } else {
            assetRepository.getAlarms(requestValues.isForceUpdate, requestValues.userToken, requestValues.rootVenueId, requestValues.assetIds, object : Callback<List<AssetZoneAlarmEntity>> {
                override fun onSuccess(data: List<AssetZoneAlarmEntity>) {
                    useCaseCallback.onSuccess(ResponseValue(data))
                }

                override fun onError(error: DataError) {
                    useCaseCallback.onError(error)
                }
            })
        }
    }

    /**
     * isForceUpdate is handed straight to the repository, and how it affects caching is decided
     * there.
     */
    class RequestValues(val isForceUpdate: Boolean, val userToken: String, val rootVenueId: Int, val assetIds: List<String>) : UseCase.RequestValues
    class ResponseValue(val alarms: List<AssetZoneAlarmEntity>) : UseCase.ResponseValue
}
