/*
 * Saves one zone alert through AssetRepositoryImpl.saveZoneAlert and reports completion to the use
 * case's callback. The repository answers through a CompletionCallback with no data. Success
 * therefore yields an empty ResponseValue, and only a DataError carries information.
 */
package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import datasource.CompletionCallback as EmptyCallback
import calnemex.AssetRepositoryImpl as AssetZoneRepository

/**
 * Posts a zone alert through the asset repository.
 */
class ZoneAlertUseCase(private val assetRepository: AssetZoneRepository) : UseCase<ZoneAlertUseCase.RequestValues, ZoneAlertUseCase.ResponseValue>() {

    override fun executeUseCase(requestValues: RequestValues) {
        assetRepository.saveZoneAlert(requestValues.zoneAlert, object : EmptyCallback {
            override fun onError(error: DataError) {
                useCaseCallback.onError(error)
            }

            override fun onSuccess() {
                useCaseCallback.onSuccess(ResponseValue())
            }
        })

    }

    class RequestValues(val zoneAlert: AssetZoneAlertEntity) : UseCase.RequestValues
    /**
     * Has no fields, and receiving it means only that the save completed.
     */
    class ResponseValue : UseCase.ResponseValue
}
