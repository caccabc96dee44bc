/*
 * Returns a device registration, reusing the locally stored one when its device id matches the
 * requested id. On a mismatch or a failed local lookup, it registers remotely, saves the result
 * locally, and only then reports success. Each failure reaches the caller's onError, and the steps
 * run in order because each callback starts the next call.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.AppRegistrationEntity
import datasource.AppRegistrationCallback as RegistrationCallback
import datasource.AppRegistrationDataSource
import datasource.CompletionCallback as SaveCallback
import datasource.DeviceRegistrar

class AppRegistrationRepository(
    private val remoteDataSource: DeviceRegistrar,
    private val localDataSource: AppRegistrationDataSource
) {

    fun register(
        appRegistration: AppRegistrationEntity,
        callback: RegistrationCallback
    ) {
        localDataSource.register(object :
            RegistrationCallback {
            override fun onSuccess(result: AppRegistrationEntity) {
                // Any other stored device id forces a fresh remote registration.
                if (appRegistration.deviceId == result.deviceId) {
                    callback.onSuccess(result)
                } else {
                    remoteDataSource.register(
                        appRegistration.deviceId,
                        object : RegistrationCallback {
                            override fun onSuccess(result: AppRegistrationEntity) {
                                // Success is reported only after the save finishes, so a save
                                // failure makes the whole call fail even though remote
                                // registration worked.
                                localDataSource.saveRegistration(result, object : SaveCallback {
                                    override fun onSuccess() = callback.onSuccess(result)

                                    override fun onError(error: DataError) = callback.onError(error)
                                })
                            }

                            override fun onError(error: DataError) = callback.onError(error)
                        }
                    )
                }
            }

            // The local error itself is dropped, and the flow falls through to remote
            // registration.
            override fun onError(error: DataError) {
                remoteDataSource.register(
                    appRegistration.deviceId,
                    object : RegistrationCallback {
                        override fun onSuccess(result: AppRegistrationEntity) {
                            localDataSource.saveRegistration(result, object : SaveCallback {
                                override fun onSuccess() = callback.onSuccess(result)

                                override fun onError(error: DataError) = callback.onError(error)
                            })
                        }

                        override fun onError(error: DataError) = callback.onError(error)
                    }
                )
            }
        })
    }

    /**
     * Only the local source is asked, and no remote call is made.
     */
    fun get(callback: RegistrationCallback) {
        localDataSource.register(callback)
    }

    fun clear() = localDataSource.clear()
}
