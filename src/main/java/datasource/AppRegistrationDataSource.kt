/*
 * Contract to register the app by callback, save a registration entity, and clear.
 */
package datasource

import com.brinovo.android.backspin.data.entities.AppRegistrationEntity

interface AppRegistrationDataSource {
    fun register(callback: AppRegistrationCallback)
    fun saveRegistration(appRegistration: AppRegistrationEntity, callback: CompletionCallback)
    fun clear()
}
