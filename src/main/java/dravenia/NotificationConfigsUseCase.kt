package dravenia

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.config.ignoreOthers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import com.brinovo.android.backspin.data.entities.RootScopeData
import datasource.DataCallback
import repository.RootScopeRepository as RootScopeDataRepository

/**
 * Use case to load notification configs
 *
 * @param rootScopeDataRepository Repository to fetch the notification configs
 */
class NotificationConfigsUseCase internal constructor(
    private val rootScopeDataRepository: RootScopeDataRepository
) : UseCase<NotificationConfigsUseCase.Request, NotificationConfigsUseCase.Response>() {

    /**
     * Request for [NotificationConfigsUseCase]
     *
     * @param scopeId Id of the venue
     * @param isForceUpdate Whether to force an update of the data
     */
    class Request(val scopeId: Int, val isForceUpdate: Boolean) :
        UseCase.RequestValues

    /**
     * Response for [NotificationConfigsUseCase]
     *
     * @param notificationConfigs Notification configs loaded
     */
    class Response(val notificationConfigs: NotificationConfigs) :
        UseCase.ResponseValue

    /**
     * Passes ignoreOthers(NOTIFICATIONS) as the members-to-ignore argument and reports only
     * notificationConfigs from the result.
     */
    override fun executeUseCase(requestValues: Request) {
        rootScopeDataRepository.getRootScopeData(
            requestValues.isForceUpdate,
            requestValues.scopeId,
            RootVenueMembers.NOTIFICATIONS.ignoreOthers(),
            object : DataCallback<RootScopeData> {
                override fun onSuccess(data: RootScopeData) {
                    // A null notificationConfigs makes the assertion throw NullPointerException
                    // inside this callback. It is not turned into a DataError, so the caller's
                    // onError is not called in that case.
                    val notificationConfigs = data.notificationConfigs!!
                    useCaseCallback.onSuccess(Response(notificationConfigs))
                }

                override fun onError(error: DataError) {
                    // Repository errors are forwarded as they are.
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
