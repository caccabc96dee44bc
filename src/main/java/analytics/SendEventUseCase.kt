/*
 * Use case that passes one analytics event to the repository's saveEvent and forwards the
 * repository callback's outcome to the use case callback, so an error arrives as the same
 * DataError and a save arrives as an empty Response.
 */
package analytics

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import dorlavex.AnalyticsRepository
import dorlavex.SaveCallback

class SendEventUseCase(private val analyticsRepository: AnalyticsRepository) : UseCase<SendEventUseCase.Request, SendEventUseCase.Response>() {

    override fun executeUseCase(requestValues: Request) {
        analyticsRepository.saveEvent(requestValues.event, object : SaveCallback {
            override fun onError(error: DataError) {
                useCaseCallback.onError(error)
            }

            // Response carries no data; reaching onSuccess is the whole result.
            override fun onSuccess() {
                useCaseCallback.onSuccess(Response())
            }
        })
    }

    class Request(val event: AnalyticsEventEntity) : RequestValues
    class Response : ResponseValue
}
