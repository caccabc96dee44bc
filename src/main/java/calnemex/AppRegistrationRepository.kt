package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.AppRegistrationEntity
import jaina.LocalDataSource
import jaina.RegistrationCallback
import jaina.RemoteDataSource
import jaina.SaveCallback

class AppRegistrationRepository(
    private val remoteDataSource: RemoteDataSource,
    private val localDataSource: LocalDataSource
) {

    fun register(
        appRegistration: AppRegistrationEntity,
        callback: RegistrationCallback
    ) {
        localDataSource.get(object :
            RegistrationCallback {
            override fun onSuccess(result: AppRegistrationEntity) {
                // The stored registration is reused only when it belongs to the same device id;
                // otherwise the remote one replaces it.
                if (appRegistration.deviceId == result.deviceId) {
                    callback.onSuccess(result)
                } else {
                    remoteDataSource.fetch(
                        appRegistration.deviceId,
                        object : RegistrationCallback {
                            override fun onSuccess(result: AppRegistrationEntity) {
                                // The caller is told of success only after the fetched
                                // registration is stored; a failed save is reported as an error
                                // even though the fetch succeeded.
                                localDataSource.save(result, object : SaveCallback {
                                    override fun onSuccess() = callback.onSuccess(result)

                                    override fun onError(error: DataError) = callback.onError(error)
                                })
                            }

                            override fun onError(error: DataError) = callback.onError(error)
                        }
                    )
                }
            }

            // A failed local read, such as when nothing is stored yet, is not reported; the
            // registration is fetched remotely instead, and only remote or save errors reach the
            // caller.
            override fun onError(error: DataError) {
                remoteDataSource.fetch(
                    appRegistration.deviceId,
                    object : RegistrationCallback {
                        override fun onSuccess(result: AppRegistrationEntity) {
                            localDataSource.save(result, object : SaveCallback {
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

    fun get(callback: RegistrationCallback) {
        localDataSource.get(callback)
    }

    fun clear() = localDataSource.clear()
}
