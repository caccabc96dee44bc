/*
 * Looks up the venues of a given type within a scope through RootScopeRepository.getVenuesByType.
 * It passes the Venues result or the DataError on to the use case's callback. There is no
 * force-update flag here, so any caching is left to the repository.
 */
package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.Venues
import datasource.DataCallback as Callback
import repository.RootScopeRepository as RootScopeDataRepository

class VenuesUseCase(private val rootScopeDataRepository: RootScopeDataRepository) :
    UseCase<VenuesUseCase.RequestValues, VenuesUseCase.ResponseValue>() {

    override fun executeUseCase(requestValues: RequestValues) {
        rootScopeDataRepository.getVenuesByType(
            requestValues.scopeId,
            requestValues.venueType,
            object : Callback<Venues> {
                override fun onSuccess(data: Venues) = useCaseCallback.onSuccess(ResponseValue(data))
                override fun onError(error: DataError) = useCaseCallback.onError(error)
            }
        )
    }

    /**
     * venueType is passed through as a plain string without any checks.
     */
    class RequestValues(val scopeId: Int, val venueType: String) : UseCase.RequestValues
    class ResponseValue(val venues: Venues) : UseCase.ResponseValue
}
