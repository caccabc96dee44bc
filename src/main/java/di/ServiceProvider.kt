/*
 * Supplies the app's wiring as factory functions. One function builds an OkHttp client builder
 * with the configured timeout and a network-logging interceptor. Every other function wraps the
 * given repository in a new use case. Several import aliases name the same class: six alias
 * AssetsUseCase and twelve alias RootScopeDataUseCase. Differently named factories in those groups
 * therefore return the same type. The object holds no state, so each call builds fresh instances.
 */
package di

import com.brinovo.android.backspin.common.config.DataConfig
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.network.Tls12SocketFactory

import java.util.concurrent.TimeUnit

import dravenia.AppRegistrationUseCase as AppRegistrationService
import dravenia.AssetsUseCase as AssetFetcher
import dravenia.AssetsUseCase as AssetLoader
import dravenia.AssetsUseCase as AssetProvider
import dravenia.AssetsUseCase as AssetReader
import dravenia.AssetsUseCase as AssetResolver
import dravenia.AssetsUseCase as AssetService
import dravenia.CryptoV2KeyContainerUseCase as CryptoV2KeyContainerService
import dravenia.RootScopeDataUseCase as RootScopeDataAccessor
import dravenia.RootScopeDataUseCase as RootScopeDataFetcher
import dravenia.RootScopeDataUseCase as RootScopeDataGateway
import dravenia.RootScopeDataUseCase as RootScopeDataHandler
import dravenia.RootScopeDataUseCase as RootScopeDataInteractor
import dravenia.RootScopeDataUseCase as RootScopeDataLoader
import dravenia.RootScopeDataUseCase as RootScopeDataLookup
import dravenia.RootScopeDataUseCase as RootScopeDataProvider
import dravenia.RootScopeDataUseCase as RootScopeDataQuery
import dravenia.RootScopeDataUseCase as RootScopeDataReader
import dravenia.RootScopeDataUseCase as RootScopeDataResolver
import dravenia.RootScopeDataUseCase as RootScopeDataService
import usecase.GetRootVenuesUseCase as RootVenueService

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import calnemex.AppRegistrationRepository as AppRegistrationStore
import calnemex.AssetRepositoryImpl as AssetStore
import calnemex.CryptoKeyRepository as CryptoV2KeyContainerStore
import repository.RootScopeRepository as RootScopeDataStore
import calnemex.VenuesRepository as RootVenueStore

/**
 * A provider of the services including all dependencies injected.
 */
object ServiceProvider {

    /**
     * Creates a http client builder.
     */
    fun createHttpClientBuilder(config: DataConfig): OkHttpClient.Builder {
        // One config value sets the connect, read and write timeouts alike, so a value of 30000
        // gives 30 seconds for each phase.
        val httpClientBuilder = OkHttpClient.Builder()
                .connectTimeout(config.httpClientTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(config.httpClientTimeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(config.httpClientTimeoutMillis, TimeUnit.MILLISECONDS)
                .addInterceptor(createLoggingInterceptor())

        // The builder is handed to this call after the interceptor is added and before it is
        // returned, so whatever the call sets on it applies to every client built from it.
        Tls12SocketFactory.enableTls12OnPreLollipop(httpClientBuilder)
        // A builder is returned rather than a client; the repositories shown call build() on it
        // for each request.
        return httpClientBuilder
    }

    /**
     * This and the ten functions after it, plus the gateway factory further down, differ only in
     * the alias named in their signature. Each returns a new RootScopeDataUseCase around the
     * repository passed in.
     */
    fun createRootScopeDataLoader(rootScopeDataRepository: RootScopeDataStore): RootScopeDataLoader =
            RootScopeDataLoader(rootScopeDataRepository)

    fun createRootScopeDataReader(rootScopeDataRepository: RootScopeDataStore): RootScopeDataReader =
            RootScopeDataReader(rootScopeDataRepository)

    fun createRootScopeDataFetcher(rootScopeDataRepository: RootScopeDataStore): RootScopeDataFetcher =
            RootScopeDataFetcher(rootScopeDataRepository)

    fun createRootScopeDataProvider(rootScopeDataRepository: RootScopeDataStore): RootScopeDataProvider =
            RootScopeDataProvider(rootScopeDataRepository)

    fun createRootScopeDataQuery(rootScopeDataRepository: RootScopeDataStore): RootScopeDataQuery =
            RootScopeDataQuery(rootScopeDataRepository)

    fun createRootScopeDataLookup(rootScopeDataRepository: RootScopeDataStore): RootScopeDataLookup =
            RootScopeDataLookup(rootScopeDataRepository)

    fun createRootScopeDataAccessor(rootScopeDataRepository: RootScopeDataStore): RootScopeDataAccessor =
            RootScopeDataAccessor(rootScopeDataRepository)

    fun createRootScopeDataInteractor(rootScopeDataRepository: RootScopeDataStore): RootScopeDataInteractor =
            RootScopeDataInteractor(rootScopeDataRepository)

    fun createRootScopeDataHandler(rootScopeDataRepository: RootScopeDataStore): RootScopeDataHandler =
            RootScopeDataHandler(rootScopeDataRepository)

    fun createRootScopeDataService(rootScopeDataRepository: RootScopeDataStore): RootScopeDataService =
            RootScopeDataService(rootScopeDataRepository)

    fun createRootScopeDataResolver(rootScopeDataRepository: RootScopeDataStore): RootScopeDataResolver =
            RootScopeDataResolver(rootScopeDataRepository)

    /**
     * This and the next four asset factories, plus the asset service factory, all return a new
     * AssetsUseCase built on the same AssetRepositoryImpl argument.
     */
    fun createAssetLoader(assetRepository: AssetStore): AssetLoader =
            AssetLoader(assetRepository)

    fun createAssetReader(assetRepository: AssetStore): AssetReader =
            AssetReader(assetRepository)

    fun createAssetFetcher(assetRepository: AssetStore): AssetFetcher =
            AssetFetcher(assetRepository)

    fun createAssetProvider(assetRepository: AssetStore): AssetProvider =
            AssetProvider(assetRepository)

    fun createAssetResolver(assetRepository: AssetStore): AssetResolver =
            AssetResolver(assetRepository)

    /**
     * Each call to createHttpClientBuilder gets its own interceptor instance, all writing through
     * NetworkLogger.
     */
    private fun createLoggingInterceptor(): HttpLoggingInterceptor {
        val logging = HttpLoggingInterceptor(NetworkLogger())
        // BASIC level passes only the request and response lines to the logger; headers and
        // bodies are not written to the network log.
        return logging.setLevel(HttpLoggingInterceptor.Level.BASIC)
    }

    /**
     * Each call wraps the registration repository in a new AppRegistrationUseCase; no instance is
     * cached here.
     */
    fun createAppRegistrationService(appRegistrationRepository: AppRegistrationStore): AppRegistrationService =
            AppRegistrationService(appRegistrationRepository)

    fun createCryptoV2KeyContainerService(cryptoV2KeyContainerRepository: CryptoV2KeyContainerStore): CryptoV2KeyContainerService =
            CryptoV2KeyContainerService(cryptoV2KeyContainerRepository)

    /**
     * This is the only factory here whose use case comes from the usecase package rather than
     * dravenia.
     */
    fun createRootVenueService(rootVenueRepository: RootVenueStore): RootVenueService =
            RootVenueService(rootVenueRepository)

    /**
     * Same type as the other RootScopeDataUseCase factories; only the alias differs.
     */
    fun createRootScopeDataGateway(rootScopeDataRepository: RootScopeDataStore): RootScopeDataGateway =
            RootScopeDataGateway(rootScopeDataRepository)

    fun createAssetService(assetRepository: AssetStore): AssetService =
            AssetService(assetRepository)

    /**
     * Adapts the interceptor's logger interface to the app's Logger, forwarding each message
     * unchanged at debug level.
     */
    private class NetworkLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Logger.Network.d(message)
        }
    }
}
