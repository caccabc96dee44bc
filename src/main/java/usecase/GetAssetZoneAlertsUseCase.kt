/*
 * Fetches asset zone alerts for one root venue through the asset repository and reports the
 * outcome to the use case callback. executeUseCase passes the request's force flag, user token and
 * root venue id on to getAlerts. A successful list is wrapped in a Response, and a DataError is
 * forwarded unchanged.
 */
package usecase

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import datasource.DataCallback
import calnemex.AssetRepositoryImpl as AssetRepository

class GetAssetZoneAlertsUseCase (private val assetRepository: AssetRepository) : UseCase<GetAssetZoneAlertsUseCase.Request, GetAssetZoneAlertsUseCase.Response>() {
    override fun executeUseCase(requestValues: Request) {
        assetRepository.getAlerts(requestValues.force, requestValues.userToken,
                requestValues.rootVenueId,
                object : DataCallback<List<AssetZoneAlertEntity>> {
                    override fun onSuccess(data: List<AssetZoneAlertEntity>) {
                        // useCaseCallback is not declared in this class, so it comes from the
                        // UseCase base. Both branches report only through it.
                        useCaseCallback.onSuccess(Response(data))
                    }

                    override fun onError(error: DataError) {
                        useCaseCallback.onError(error)
                    }
                })
    }

    /**
     * force is handed straight to getAlerts; this class attaches no meaning of its own to it.
     */
    class Request(val force: Boolean, val userToken: String, val rootVenueId: Int) : UseCase.RequestValues

    class Response(val alerts : List<AssetZoneAlertEntity>) : UseCase.ResponseValue

}
