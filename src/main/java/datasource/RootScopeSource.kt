/*
 * Fetches root data for one scope, given its modification record and the root venue members to
 * skip, returning through a DataCallback.
 */
package datasource

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.RootScopeData

interface RootScopeSource {
    fun fetchRootScope(scopeId: Int, modifiedAtEntity: ModifiedAtEntity, membersToIgnore: List<RootVenueMembers>, callback: DataCallback<RootScopeData>)
}
