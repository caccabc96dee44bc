package dravenia

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.ignoreOthers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.brinovo.android.backspin.data.entities.VenueCategories
import datasource.DataCallback
import repository.RootScopeRepository as RootScopeDataRepository

/**
 * Use case to load venue categories
 *
 * @param rootScopeDataRepository Repository to fetch the venue categories
 */
class VenueCategoriesUseCase internal constructor(
    private val rootScopeDataRepository: RootScopeDataRepository
) : UseCase<VenueCategoriesUseCase.Request, VenueCategoriesUseCase.Response>() {

    /**
     * Request for [VenueCategoriesUseCase]
     *
     * @param scopeId Id of the venue
     * @param isForceUpdate Whether to force an update of the data
     */
    class Request(val scopeId: Int, val isForceUpdate: Boolean) : UseCase.RequestValues

    /**
     * Response for [VenueCategoriesUseCase]
     *
     * @param venueCategories Venue categories loaded
     */
    class Response(val venueCategories: VenueCategories) : UseCase.ResponseValue

    /**
     * Same pattern as the other single-member loads: ignoreOthers(VENUE_CATEGORIES) is the
     * members-to-ignore argument, and only venueCategories is reported.
     */
    override fun executeUseCase(requestValues: Request) {
        rootScopeDataRepository.getRootScopeData(
            requestValues.isForceUpdate,
            requestValues.scopeId,
            RootVenueMembers.VENUE_CATEGORIES.ignoreOthers(),
            object : DataCallback<RootScopeData> {
                override fun onSuccess(data: RootScopeData) {
                    // The non-null assertion throws NullPointerException if venueCategories is
                    // null. The exception escapes this callback and never reaches
                    // useCaseCallback.onError.
                    val venueCategories = data.venueCategories!!
                    useCaseCallback.onSuccess(Response(venueCategories))
                }

                override fun onError(error: DataError) {
                    // The DataError passes through unchanged.
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
