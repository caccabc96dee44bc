/*
 * Acts as one step of a callback-chained load: it is a function that takes a finish continuation,
 * fills rootScope.navigationGraphDTOs, and then calls finish, either at once or when the
 * repository answers.
 */
package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.RootVenueMembers.NAVIGATION_GRAPH
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import com.brinovo.android.backspin.data.entities.RootScopeData

internal class NavigationGraphsStep(
    private val members: List<RootVenueMembers>,
    private val repository: RootScopeRepository,
    private val level: Int,
    private val rootScope: RootScopeData
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // When NAVIGATION_GRAPH is listed in members, no request is made and an empty
        // NavigationGraphs is set.
        if (members.contains(NAVIGATION_GRAPH)) {
            rootScope.navigationGraphDTOs = NavigationGraphs()
            finish.invoke()
        } else {
            // finish runs from NavigationGraphsResultCallback after either outcome.
            repository.getNavigationGraphs(level, NavigationGraphsResultCallback(rootScope, finish))
        }
    }
}
