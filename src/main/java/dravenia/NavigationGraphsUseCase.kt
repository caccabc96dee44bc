package dravenia

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.ignoreOthers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback
import repository.RootScopeRepository as RootScopeDataRepository

/**
 * Use case to load navigation graphs
 *
 * @param rootScopeDataRepository Repository to fetch the navigation graphs
 */
class NavigationGraphsUseCase internal constructor(
    private val rootScopeDataRepository: RootScopeDataRepository
) : UseCase<NavigationGraphsUseCase.Request, NavigationGraphsUseCase.Response>() {

    /**
     * Request for [NavigationGraphsUseCase]
     *
     * @param scopeId Id of the venue
     * @param isForceUpdate Whether to force an update of the data
     */
    class Request(val scopeId: Int, val isForceUpdate: Boolean) : UseCase.RequestValues

    /**
     * Response for [NavigationGraphsUseCase]
     *
     * @param navigationGraphs Navigation graphs loaded
     */
    class Response(val navigationGraphs: NavigationGraphs) : UseCase.ResponseValue

    /**
     * Fetches root scope data with ignoreOthers(NAVIGATION_GRAPH) as the members-to-ignore
     * argument and reports only the navigation graphs.
     */
    override fun executeUseCase(requestValues: Request) {
        rootScopeDataRepository.getRootScopeData(
            requestValues.isForceUpdate,
            requestValues.scopeId,
            RootVenueMembers.NAVIGATION_GRAPH.ignoreOthers(),
            object : DataCallback<RootScopeData> {
                override fun onSuccess(data: RootScopeData) {
                    // The field navigationGraphDTOs becomes the NavigationGraphs response. If it
                    // is null, the non-null assertion throws NullPointerException inside this
                    // callback, so useCaseCallback receives neither success nor error.
                    val navigationGraphDTOs = data.navigationGraphDTOs!!
                    useCaseCallback.onSuccess(Response(navigationGraphDTOs))
                }

                override fun onError(error: DataError) {
                    // Errors are forwarded unchanged.
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
