/*
 * Loads all root venues through the venues repository and relays the result to the use case
 * callback. The request carries only a force-update flag. A successful result is wrapped in a
 * Response, and errors are passed on unchanged.
 */
package usecase

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.RootVenues
import datasource.DataCallback
import calnemex.VenuesRepository as RootVenueRepository

class GetRootVenuesUseCase(private val rootVenueRepository: RootVenueRepository) : UseCase<GetRootVenuesUseCase.Request, GetRootVenuesUseCase.Response>() {

    override fun executeUseCase(requestValues: Request) {
        rootVenueRepository.getRootVenues(requestValues.isForceUpdate, object : DataCallback<RootVenues> {
            override fun onSuccess(data: RootVenues) {
                useCaseCallback.onSuccess(Response(data))
            }

            override fun onError(error: DataError) {
                useCaseCallback.onError(error)
            }
        })
    }

    class Request(val isForceUpdate: Boolean) : UseCase.RequestValues

    /**
     * rootVenues is a plain constructor parameter that is assigned to a read-only property, which
     * has the same effect as declaring it val in the constructor.
     */
    class Response(rootVenues: RootVenues) : UseCase.ResponseValue {

        val rootVenues: RootVenues = rootVenues
    }
}
