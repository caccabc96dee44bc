package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.VenueEntity
import datasource.DataCallback
import repository.RootScopeRepository as RootScopeDataRepository

/**
 * Use case to load the venue
 *
 * @param rootScopeDataRepository Repository to fetch the venue
 */
class VenueUseCase internal constructor(private val rootScopeDataRepository: RootScopeDataRepository) : UseCase<VenueUseCase.Request, VenueUseCase.Response>() {

    /**
     * Request for [VenueUseCase]
     *
     * @param objectRef Reference of the venue
     */
    class Request(val objectRef: String) : UseCase.RequestValues

    /**
     * Response for [VenueUseCase]
     *
     * @param venue Venue loaded
     */
    class Response(val venue: VenueEntity) : UseCase.ResponseValue

    /**
     * The venue is looked up by objectRef rather than a numeric scope id, and no force-update flag
     * is available.
     */
    override fun executeUseCase(requestValues: Request) {
        rootScopeDataRepository.getVenueByRef(requestValues.objectRef, object : DataCallback<VenueEntity> {
            override fun onError(error: DataError) {
                // Whichever callback the repository invokes is forwarded unchanged to
                // useCaseCallback.
                useCaseCallback.onError(error)
            }

            override fun onSuccess(data: VenueEntity) {
                useCaseCallback.onSuccess(Response(data))
            }
        })
    }
}
