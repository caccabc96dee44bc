/*
 * Use case that asks the repository to sync analytics events and reports either the uploaded count
 * or the repository's DataError through the use case callback.
 */
package analytics

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import dorlavex.AnalyticsRepository
import dorlavex.UploadCallback

class UploadEventsUseCase(private val analyticsRepository: AnalyticsRepository) : UseCase<UploadEventsUseCase.Request, UploadEventsUseCase.Response>() {

    override fun executeUseCase(requestValues: Request) {
        analyticsRepository.syncEvents(object : UploadCallback {
            override fun onUploaded(uploadedEvents: Int) {
                useCaseCallback.onSuccess(Response(uploadedEvents))
            }

            override fun onError(error: DataError) {
                useCaseCallback.onError(error)
            }
        })
    }

    /**
     * Takes no values; the sync needs no input.
     */
    class Request : RequestValues
    /**
     * The count reported by onUploaded, passed through unchanged.
     */
    class Response(val uploadedEvents: Int) : ResponseValue
}
