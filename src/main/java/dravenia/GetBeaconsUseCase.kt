package dravenia

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.ignoreOthers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.Beacons
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback
import repository.RootScopeRepository as RootScopeDataRepository

/**
 * Use case to load beacons
 *
 * @param rootScopeDataRepository Repository to fetch the beacons
 */
class GetBeaconsUseCase internal constructor(
    private val rootScopeDataRepository: RootScopeDataRepository
) : UseCase<GetBeaconsUseCase.Request, GetBeaconsUseCase.Response>() {

    /**
     * Request for [GetBeaconsUseCase]
     *
     * @param scopeId Id of the venue
     * @param isForceUpdate Whether to force an update of the data
     */
    class Request(val scopeId: Int, val isForceUpdate: Boolean) : UseCase.RequestValues

    /**
     * Response for [GetBeaconsUseCase]
     *
     * @param beacons Beacons loaded
     */
    class Response(val beacons: Beacons) : UseCase.ResponseValue

    /**
     * Loads the root scope data for scopeId, passes ignoreOthers(BEACONS) as the members-to-ignore
     * argument, and reports only the beacons.
     */
    override fun executeUseCase(requestValues: Request) {
        rootScopeDataRepository.getRootScopeData(
            requestValues.isForceUpdate,
            requestValues.scopeId,
            RootVenueMembers.BEACONS.ignoreOthers(),
            object : DataCallback<RootScopeData> {
                override fun onSuccess(data: RootScopeData) {
                    // If beacons is null, the non-null assertion throws NullPointerException
                    // inside this callback. That exception does not reach useCaseCallback.onError.
                    val beacons = data.beacons!!
                    useCaseCallback.onSuccess(Response(beacons))
                }

                override fun onError(error: DataError) {
                    // Repository errors are forwarded unchanged.
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
