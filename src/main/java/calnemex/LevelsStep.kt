package calnemex

import repository.RootScopeRepository
import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.RootScopeData

/**
 * Fetch [Levels] data, part for the [RootScopeData]
 */
class LevelsStep(
    private val excludedMembers: List<RootVenueMembers>,
    private val loader: RootScopeRepository,
    private val venueId: Int,
    private val rootScopeData: RootScopeData
    ): (() -> Unit) -> Unit {

    /**
     * Perform [Levels] fetch
     * @param finish callback to execute when done
     */
    override fun invoke(finish: () -> Unit) {
        // An excluded member is not loaded, but the field still gets a value.
        if (RootVenueMembers.LEVELS !in excludedMembers) {
            loader.getLevels(venueId, LevelsStepCallback(rootScopeData, finish))
        } else {
            // The field is set to an empty Levels rather than left as it was. Here finish runs
            // synchronously, before invoke returns.
            rootScopeData.levels = Levels()
            finish()
        }
    }
}
