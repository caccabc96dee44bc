/*
 * Sends one app registration entity to AppRegistrationRepository.register and passes the
 * asynchronous outcome on to the use case's callback. On success the repository result is wrapped
 * in ResponseValue. On failure the DataError goes to onError unchanged.
 */
package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.AppRegistrationEntity
import datasource.AppRegistrationCallback
import calnemex.AppRegistrationRepository

/**
 * Registers the given app registration and returns the registered entity.
 */
class AppRegistrationUseCase(private val appRegistrationRepository: AppRegistrationRepository) : UseCase<AppRegistrationUseCase.RequestValues, AppRegistrationUseCase.ResponseValue>() {

    override fun executeUseCase(requestValues: RequestValues) {
        appRegistrationRepository.register(requestValues.appRegistration, object : AppRegistrationCallback {
            override fun onSuccess(result: AppRegistrationEntity) {
                // The response carries the entity the repository reports, which need not be the
                // instance that was sent in the request.
                useCaseCallback.onSuccess(ResponseValue(result))
            }

            override fun onError(error: DataError) {
                useCaseCallback.onError(error)
            }
        })
    }

    class RequestValues(val appRegistration: AppRegistrationEntity) : UseCase.RequestValues
    class ResponseValue(val appRegistration: AppRegistrationEntity) : UseCase.ResponseValue

}
