package dravenia

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import datasource.CompletionCallback
import repository.RootScopeRepository as RootScopeDataRepository

/**
 * Use case to renew the root scope data: members that changed on the backend replace the stored
 * ones, so the old data is cleared member by member
 *
 * @param rootScopeDataRepository Repository holding the root scope data
 */
class ClearRootScopeDataUseCase internal constructor(
    private val rootScopeDataRepository: RootScopeDataRepository
) : UseCase<ClearRootScopeDataUseCase.Request, ClearRootScopeDataUseCase.Response>() {

    /**
     * Request for [ClearRootScopeDataUseCase]
     *
     * @param scopeId Id of the venue
     * @param membersToIgnore Members of the root scope data to ignore
     */
    class Request(val scopeId: Int, val membersToIgnore: List<RootVenueMembers>) : UseCase.RequestValues

    /**
     * Empty response for [ClearRootScopeDataUseCase]
     */
    class Response : UseCase.ResponseValue

    /**
     * Renews the root scope data for scopeId from the backend. membersToIgnore is forwarded
     * unchanged, so which members the repository leaves in place depends on that list.
     */
    override fun executeUseCase(requestValues: Request) {
        rootScopeDataRepository.checkModifiedAt(
            requestValues.scopeId,
            requestValues.membersToIgnore,
            object : CompletionCallback {
                override fun onSuccess() {
                    // Success carries no data, and a new empty Response signals completion.
                    useCaseCallback.onSuccess(Response())
                }

                override fun onError(error: DataError) {
                    // Errors reach the caller unchanged.
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
