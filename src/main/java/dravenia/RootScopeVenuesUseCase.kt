/*
 * Reads the venues of one root scope through RootScopeRepository.getRootScopeData, asking only for
 * the VENUES member. The non-null Venues value goes to the use case's callback, and repository
 * errors reach onError unchanged.
 */
package dravenia

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.ignoreOthers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.brinovo.android.backspin.data.entities.Venues
import datasource.DataCallback as Callback
import repository.RootScopeRepository as RootScopeDataRepository

class RootScopeVenuesUseCase(private val rootScopeDataRepository: RootScopeDataRepository) :
    UseCase<RootScopeVenuesUseCase.RequestValues, RootScopeVenuesUseCase.ResponseValue>() {

    override fun executeUseCase(requestValues: RequestValues) {
        rootScopeDataRepository.getRootScopeData(
            requestValues.isForceUpdate,
            requestValues.scopeId,
            RootVenueMembers.VENUES.ignoreOthers(),
            object : Callback<RootScopeData> {
                // If the returned data has no venues, the !! throws a NullPointerException here
                // rather than reporting through onError.
                override fun onSuccess(data: RootScopeData) = useCaseCallback.onSuccess(ResponseValue(data.venues!!))
                override fun onError(error: DataError) = useCaseCallback.onError(error)
            }
        )
    }

    /**
     * The constructor takes scopeId before isForceUpdate, the reverse of the order in the
     * repository call.
     */
    class RequestValues(val scopeId: Int, val isForceUpdate: Boolean) : UseCase.RequestValues
    class ResponseValue(val venues: Venues) : UseCase.ResponseValue
}
