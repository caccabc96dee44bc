package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.VenueOffers
import datasource.DataCallback
import repository.RootScopeRepository as RootScopeDataRepository

/**
 * Use case to load venue offers
 *
 * @param rootScopeDataRepository Repository to fetch venue offers
 */
class VenueOffersUseCase internal constructor(
    private val rootScopeDataRepository: RootScopeDataRepository
) : UseCase<VenueOffersUseCase.Request, VenueOffersUseCase.Response>() {

    /**
     * Request for [VenueOffersUseCase]
     *
     * @param scopeId Id of the venue
     * @param offerType Type of the venue offer
     */
    class Request(val scopeId: Int, val offerType: String) : UseCase.RequestValues

    /**
     * Response for [VenueOffersUseCase]
     *
     * @param venueOffers Venue offers loaded
     */
    class Response(val venueOffers: VenueOffers) : UseCase.ResponseValue

    /**
     * Unlike the other root scope loads, this fetch has no isForceUpdate flag. Only scopeId and
     * offerType go to the repository, and offerType is not checked before it is passed.
     */
    override fun executeUseCase(requestValues: Request) {
        rootScopeDataRepository.getVenueOffersByType(
            requestValues.scopeId,
            requestValues.offerType,
            object : DataCallback<VenueOffers> {
                override fun onSuccess(data: VenueOffers) {
                    // The offers are wrapped unchanged in the response.
                    useCaseCallback.onSuccess(Response(data))
                }

                override fun onError(error: DataError) {
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
