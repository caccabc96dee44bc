/*
 * Registers a device id, reporting the registration entity through AppRegistrationCallback.
 */
package datasource

interface DeviceRegistrar {
    fun register(deviceId: String, callback: AppRegistrationCallback)
}
