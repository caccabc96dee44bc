/*
 * Runs the beacon part of a chain: it either leaves an empty Beacons in rootScope and continues at
 * once, or requests beacons for level.
 */
package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.RootVenueMembers.BEACONS
import com.brinovo.android.backspin.data.entities.Beacons
import com.brinovo.android.backspin.data.entities.RootScopeData

internal class BeaconsStep(
    private val members: List<RootVenueMembers>,
    private val repository: RootScopeRepository,
    private val level: Int,
    private val rootScope: RootScopeData
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // Listing BEACONS in members skips the request, and the empty object still leaves
        // rootScope.beacons non-null.
        if (members.contains(BEACONS)) {
            rootScope.beacons = Beacons()
            finish.invoke()
        } else {
            // The chain goes on only when BeaconsResultCallback calls finish.
            repository.getBeacons(level, BeaconsResultCallback(rootScope, finish))
        }
    }
}
