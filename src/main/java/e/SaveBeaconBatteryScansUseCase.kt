/*
 * Use case that hands a list of scans to the scan repository and turns the repository's
 * SaveCallback result into the UseCase callback. A DataError is passed through unchanged, and
 * success becomes an empty Done.
 */
package e

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity
import f.SaveCallback
import f.ScanRepository

class SaveBeaconBatteryScansUseCase internal constructor(
    private val scanRepository: ScanRepository
) : UseCase<SaveBeaconBatteryScansUseCase.Params, SaveBeaconBatteryScansUseCase.Done>() {

    override fun executeUseCase(requestValues: Params) {
        // Repository save writes only to local storage; sending to the server happens later
        // through the fetch path.
        scanRepository.save(requestValues.beaconBatteryScans,
            object : SaveCallback {
                override fun onError(error: DataError) {
                    useCaseCallback.onError(error)
                }

                override fun onSuccess() {
                    useCaseCallback.onSuccess(Done())
                }
            })
    }

    class Params(val beaconBatteryScans: List<BeaconBatteryScanEntity>) : RequestValues
    class Done : ResponseValue
}
