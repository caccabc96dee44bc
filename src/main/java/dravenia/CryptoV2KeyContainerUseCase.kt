package dravenia

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import datasource.DataCallback
import calnemex.CryptoKeyRepository as CryptoV2KeyContainerRepository

/**
 * Use case to load crypto v2 key container
 *
 * @param cryptoV2KeyContainerRepository Repository to fetch the container
 */
class CryptoV2KeyContainerUseCase internal constructor(
    private val cryptoV2KeyContainerRepository: CryptoV2KeyContainerRepository
) : UseCase<CryptoV2KeyContainerUseCase.Request, CryptoV2KeyContainerUseCase.Response>() {

    /**
     * Request for [CryptoV2KeyContainerUseCase]
     *
     * @param isForceUpdate Whether to force an update of the data
     */
    class Request(
        val isForceUpdate: Boolean
    ) : UseCase.RequestValues

    /**
     * Response for [CryptoV2KeyContainerUseCase]
     *
     * @param cryptoV2KeyContainer Crypto v2 container loaded
     */
    class Response(
        val cryptoV2KeyContainer: CryptoV2KeyContainerEntity
    ) : UseCase.ResponseValue

    /**
     * No scope id is passed. isForceUpdate is the only input the repository gets for this
     * container.
     */
    override fun executeUseCase(requestValues: Request) {
        cryptoV2KeyContainerRepository.fetch(
            requestValues.isForceUpdate,
            object : DataCallback<CryptoV2KeyContainerEntity> {
                override fun onSuccess(data: CryptoV2KeyContainerEntity) {
                    // The entity is passed on as delivered, without a null check or filtering.
                    useCaseCallback.onSuccess(Response(data))
                }

                override fun onError(error: DataError) {
                    // A DataError from the repository is forwarded unchanged, and no retry happens
                    // here.
                    useCaseCallback.onError(error)
                }
            }
        )
    }
}
