/*
 * Fetches venue offers for one scope by asking the root scope repository for its root scope data,
 * restricted to the offers member. On success, only the venueOffers part is wrapped in a Response,
 * and errors reach the use case callback unchanged.
 */
package usecase

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.ignoreOthers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.brinovo.android.backspin.data.entities.VenueOffers
import datasource.DataCallback
import repository.RootScopeRepository as RootScopeDataRepository

class GetVenueOffersUseCase(private val rootScopeDataRepository: RootScopeDataRepository) : UseCase<GetVenueOffersUseCase.Request, GetVenueOffersUseCase.Response>() {

    override fun executeUseCase(requestValues: Request) {
        // The repository takes the force flag before the scope id, which is the reverse of the
        // order used in Request.
        rootScopeDataRepository.getRootScopeData(requestValues.isForceUpdate,
                requestValues.scopeId, RootVenueMembers.OFFERS.ignoreOthers(),
                object : DataCallback<RootScopeData> {
                    override fun onSuccess(data: RootScopeData) {
                        // The !! requires venueOffers to be non-null here. A null value throws
                        // NullPointerException from this callback instead of being reported
                        // through onError.
                        useCaseCallback.onSuccess(Response(data.venueOffers!!))
                    }

                    override fun onError(error: DataError) {
                        useCaseCallback.onError(error)
                    }
                })
    }

    /**
     * scopeId comes first here, while getRootScopeData takes isForceUpdate first, so positional
     * arguments must not be swapped.
     */
    class Request(val scopeId: Int, val isForceUpdate: Boolean) : UseCase.RequestValues

    class Response(val venueOffers: VenueOffers) : UseCase.ResponseValue

}
