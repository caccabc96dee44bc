package dravenia

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback
import repository.RootScopeRepository as RootScopeDataRepository

/**
 * Use case to load the root scope data
 *
 * @param rootScopeDataRepository Repository to fetch the root scope data
 */
class RootScopeDataUseCase internal constructor(
    private val rootScopeDataRepository: RootScopeDataRepository
) : UseCase<RootScopeDataUseCase.Request, RootScopeDataUseCase.Response>() {

    /**
     * Request for [RootScopeDataUseCase]
     *
     * @param scopeId Id of the venue
     * @param membersToIgnore Members to ignore when loading the root scope data
     * @param isForceUpdate Whether to force an update of the data
     */
    class Request(
        val scopeId: Int,
        val membersToIgnore: List<RootVenueMembers>,
        val isForceUpdate: Boolean
    ) : UseCase.RequestValues

    /**
     * Response for [RootScopeDataUseCase]
     *
     * @param rootScopeData Root scope data loaded
     */
    class Response(val rootScopeData: RootScopeData) : UseCase.ResponseValue

    /**
     * The caller chooses membersToIgnore here, so one fetch can cover several parts of the root
     * scope data. The repository takes isForceUpdate before scopeId, which is the reverse of the
     * field order in Request.
     */
    override fun executeUseCase(requestValues: Request) {
        rootScopeDataRepository.getRootScopeData(
            requestValues.isForceUpdate,
            requestValues.scopeId,
            requestValues.membersToIgnore,
            object : DataCallback<RootScopeData> {
                override fun onSuccess(data: RootScopeData) {
                    // The whole RootScopeData is wrapped without a null check, unlike the
                    // single-member use cases.
                    useCaseCallback.onSuccess(Response(data))
                }

                override fun onError(error: DataError) {
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
