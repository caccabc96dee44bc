/*
 * Use case that asks the scan repository to fetch locally stored scans, which uploads them and
 * then clears them, and reports only success or the DataError to its caller.
 */
package e

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import f.FetchCallback
import f.ScanRepository

class GetBeaconBatteryScansUseCase internal constructor(
    private val scanRepository: ScanRepository
) : UseCase<GetBeaconBatteryScansUseCase.Params, GetBeaconBatteryScansUseCase.Done>() {

    override fun executeUseCase(requestValues: Params) {
        scanRepository.fetch(object : FetchCallback {
            override fun onError(error: DataError) {
                useCaseCallback.onError(error)
            }

            override fun onSuccess() {
                useCaseCallback.onSuccess(Done())
            }
        })
    }

    /**
     * Params has no fields because fetch works only on what is already stored locally, and Done
     * carries no scan data back.
     */
    class Params : RequestValues
    class Done : ResponseValue

}
