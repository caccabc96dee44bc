/*
 * Outcome of an app registration: the registration entity on success, otherwise a DataError.
 */
package datasource

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.AppRegistrationEntity

interface AppRegistrationCallback {
    fun onSuccess(result: AppRegistrationEntity)
    fun onError(error: DataError)
}
