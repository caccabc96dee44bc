/*
 * Functions that pair a repository with the use case built on it; the object holds no state of its
 * own, so which use cases share one repository instance is decided only by what the caller passes
 * in. Asset, crypto key, venue and app registration repositories each back their own few
 * providers, and the root-scope repository backs the largest group.
 */
package injection

import calnemex.AppRegistrationRepository
import calnemex.AssetRepositoryImpl
import calnemex.CryptoKeyRepository
import calnemex.VenuesRepository
import dravenia.AppRegistrationUseCase
import dravenia.AssetZoneAlarmUseCase
import dravenia.AssetZoneUseCase
import dravenia.AssetsUseCase
import dravenia.ClearRootScopeDataUseCase
import dravenia.CryptoV2KeyContainerUseCase
import dravenia.GetBeaconsUseCase
import dravenia.NavigationGraphsUseCase
import dravenia.NotificationConfigsUseCase
import dravenia.RootScopeDataUseCase
import dravenia.RootScopeLevelsUseCase
import dravenia.RootScopeVenuesUseCase
import dravenia.UpdateAssetPositionUseCase
import dravenia.VenueCategoriesUseCase
import dravenia.VenueOffersUseCase
import dravenia.VenueUseCase
import dravenia.VenuesUseCase
import dravenia.ZoneAlertUseCase
import repository.RootScopeRepository
import usecase.GetAssetZoneAlertsUseCase
import usecase.GetRootVenuesUseCase
import usecase.GetVenueOffersUseCase

/**
 * Builds the use cases of the DataModule, each on the repository it reads from.
 */
object Injection {

    /**
     * The six asset providers from here on all take AssetRepositoryImpl, so reading zones, assets,
     * alerts and alarms and updating asset positions all go through one repository type.
     */
    fun provideGetAssetZones(repository: AssetRepositoryImpl) = AssetZoneUseCase(repository)

    fun provideGetAssets(repository: AssetRepositoryImpl) = AssetsUseCase(repository)

    fun provideSaveZoneAlert(repository: AssetRepositoryImpl) = ZoneAlertUseCase(repository)

    fun provideGetZoneAlarms(repository: AssetRepositoryImpl) = AssetZoneAlarmUseCase(repository)

    fun provideGetZoneAlerts(repository: AssetRepositoryImpl) = GetAssetZoneAlertsUseCase(repository)

    fun provideUpdatePosition(repository: AssetRepositoryImpl) = UpdateAssetPositionUseCase(repository)

    fun provideGetCryptoV2Keys(repository: CryptoKeyRepository) = CryptoV2KeyContainerUseCase(repository)

    /**
     * GetRootVenuesUseCase reads from VenuesRepository, while RootScopeVenuesUseCase further down
     * is built on RootScopeRepository, so the two venue use cases draw on separate repositories.
     */
    fun provideGetRootVenues(repository: VenuesRepository) = GetRootVenuesUseCase(repository)

    fun provideRegisterApp(repository: AppRegistrationRepository) = AppRegistrationUseCase(repository)

    /**
     * Every provider from here to the end takes RootScopeRepository; what each use case reads from
     * it is decided inside the use case, not here.
     */
    fun provideGetBeacons(repository: RootScopeRepository) = GetBeaconsUseCase(repository)

    fun provideGetLevels(repository: RootScopeRepository) = RootScopeLevelsUseCase(repository)

    fun provideGetNavigationGraphs(repository: RootScopeRepository) = NavigationGraphsUseCase(repository)

    fun provideGetNotificationConfigs(repository: RootScopeRepository) = NotificationConfigsUseCase(repository)

    fun provideGetRootScopeData(repository: RootScopeRepository) = RootScopeDataUseCase(repository)

    fun provideGetVenueCategories(repository: RootScopeRepository) = VenueCategoriesUseCase(repository)

    fun provideGetVenueOffers(repository: RootScopeRepository) = GetVenueOffersUseCase(repository)

    fun provideGetVenueOffersByObjectRef(repository: RootScopeRepository) = VenueUseCase(repository)

    fun provideGetVenueOffersByType(repository: RootScopeRepository) = VenueOffersUseCase(repository)

    fun provideGetVenues(repository: RootScopeRepository) = RootScopeVenuesUseCase(repository)

    fun provideGetVenuesByType(repository: RootScopeRepository) = VenuesUseCase(repository)

    fun provideUpdateRootVenueData(repository: RootScopeRepository) = ClearRootScopeDataUseCase(repository)
}
