/*
 * Keeps an app registration in a local table through the DAO. Saving empties the table before
 * inserting, and register hands back the first stored row or reports
 * NO_LOCAL_APP_REGISTRATION_FOUND.
 */
package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.AppRegistrationEntity
import datasource.AppRegistrationCallback
import datasource.AppRegistrationDataSource
import datasource.CompletionCallback
import dao.AppRegistrationDao

class AppRegistrationLocalDataSource(
    private val appRegistrationDao: AppRegistrationDao
) : AppRegistrationDataSource {

    override fun register(callback: AppRegistrationCallback) {
        val appRegistrations = appRegistrationDao.getAll()

        if (appRegistrations.isNotEmpty()) {
            // If several rows exist, only the first one in the list the DAO returns is used.
            callback.onSuccess(appRegistrations[0])
        } else {
            callback.onError(DataError.NO_LOCAL_APP_REGISTRATION_FOUND)
        }
    }

    override fun saveRegistration(appRegistration: AppRegistrationEntity, callback: CompletionCallback) {
        // The delete runs before the insert result is known, so a failed insert leaves the table
        // empty.
        appRegistrationDao.deleteAll()

        val result = appRegistrationDao.insert(appRegistration)
        // A row id of -1 is treated as a failed insert.
        if (result != -1L) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_APP_REGISTRATION)
        }
    }

    override fun clear() {
        appRegistrationDao.deleteAll()
    }
}
