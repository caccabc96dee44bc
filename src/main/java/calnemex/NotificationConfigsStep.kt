/*
 * Acts as a load step shaped as a function of a finish continuation: it ensures
 * rootScope.notificationConfigs is set and calls finish, either directly or once the repository
 * replies.
 */
package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.RootVenueMembers.NOTIFICATIONS
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import com.brinovo.android.backspin.data.entities.RootScopeData

internal class NotificationConfigsStep(
    private val members: List<RootVenueMembers>,
    private val repository: RootScopeRepository,
    private val level: Int,
    private val rootScope: RootScopeData
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // If NOTIFICATIONS is in members, the repository is skipped; for example, members
        // [NOTIFICATIONS] gives an empty NotificationConfigs and an immediate finish.
        if (members.contains(NOTIFICATIONS)) {
            rootScope.notificationConfigs = NotificationConfigs()
            finish.invoke()
        } else {
            // NotificationConfigsResultCallback calls finish after success and after error alike.
            repository.getNotificationConfigs(level, NotificationConfigsResultCallback(rootScope, finish))
        }
    }
}
