package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import datasource.CompletionCallback
import calnemex.AssetRepositoryImpl as AssetRepository

/**
 * Use case to update the asset position
 *
 * @param assetRepository Repository to update the asset position
 */
class UpdateAssetPositionUseCase internal constructor(
    private val assetRepository: AssetRepository
) : UseCase<UpdateAssetPositionUseCase.Request, UpdateAssetPositionUseCase.Response>() {

    /**
     * Request for [UpdateAssetPositionUseCase]
     *
     * @param assetId Id of the asset to update the position
     * @param position Actual position
     */
    class Request(
        val assetId: String,
        val position: AssetPositionEntity
    ) : UseCase.RequestValues

    /**
     * Empty response for [UpdateAssetPositionUseCase]
     */
    class Response : UseCase.ResponseValue

    /**
     * Sends the position for assetId to the repository. Success carries no data, so the caller
     * only learns that the update completed.
     */
    override fun executeUseCase(requestValues: Request) {
        assetRepository.updatePosition(
            requestValues.assetId,
            requestValues.position,
            object : CompletionCallback {
                override fun onSuccess() {
                    // A new empty Response is created for each success, since the class has no
                    // fields.
                    useCaseCallback.onSuccess(Response())
                }

                override fun onError(error: DataError) {
                    // Errors reach the caller unchanged.
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
