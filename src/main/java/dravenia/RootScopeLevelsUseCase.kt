/*
 * Reads the levels of one root scope through RootScopeRepository.getRootScopeData and hands them
 * to the use case's callback as a Levels value. The scope id and the force-update flag come from
 * the request. RequestValues lists scopeId first, while the repository call takes the flag first.
 */
package dravenia

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.ignoreOthers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback as Callback
import repository.RootScopeRepository as RootScopeDataRepository

class RootScopeLevelsUseCase(private val rootScopeDataRepository: RootScopeDataRepository) :
    UseCase<RootScopeLevelsUseCase.RequestValues, RootScopeLevelsUseCase.ResponseValue>() {

    override fun executeUseCase(requestValues: RequestValues) {
        // RootVenueMembers.LEVELS.ignoreOthers() asks for the levels member only, so the other
        // members of the result are not used here.
        rootScopeDataRepository.getRootScopeData(
            requestValues.isForceUpdate,
            requestValues.scopeId,
            RootVenueMembers.LEVELS.ignoreOthers(),
            object : Callback<RootScopeData> {
                // The !! turns a RootScopeData without levels into a NullPointerException thrown
                // inside this callback instead of a call to onError.
                override fun onSuccess(data: RootScopeData) = useCaseCallback.onSuccess(ResponseValue(data.levels!!))
                override fun onError(error: DataError) = useCaseCallback.onError(error)
            }
        )
    }

    class RequestValues(val scopeId: Int, val isForceUpdate: Boolean) : UseCase.RequestValues
    class ResponseValue(val levels: Levels) : UseCase.ResponseValue
}
