/*
 * Declares insert, delete-all and read-all operations for stored app registration entities.
 */
package dao

import com.brinovo.android.backspin.data.entities.AppRegistrationEntity

interface AppRegistrationDao {

    fun insert(appRegistration : AppRegistrationEntity): Long

    fun deleteAll()

    fun getAll(): List<AppRegistrationEntity>
}
