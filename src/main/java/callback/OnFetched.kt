/*
 * Adapts the data-source callbacks to a single onFetched method. OnFetched implements
 * DataCallback.onSuccess by forwarding the data to onFetched, and OnAppRegistrationFetched does
 * the same for AppRegistrationCallback. The sub-interfaces below only fix the type parameter, each
 * naming one entity or collection type. An implementer therefore writes onFetched for that type,
 * plus whatever else the parent callback still declares, such as DataCallback's onError.
 */
package callback

import com.brinovo.android.backspin.data.entities.AppRegistrationEntity
import com.brinovo.android.backspin.data.entities.AssetEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import com.brinovo.android.backspin.data.entities.AssetZoneEntity
import com.brinovo.android.backspin.data.entities.BeaconEntity
import com.brinovo.android.backspin.data.entities.Beacons
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import com.brinovo.android.backspin.data.entities.LevelEntity
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import com.brinovo.android.backspin.data.entities.RootVenues
import com.brinovo.android.backspin.data.entities.VenueCategories
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity
import com.brinovo.android.backspin.data.entities.VenueEntity
import com.brinovo.android.backspin.data.entities.VenueOfferEntity
import com.brinovo.android.backspin.data.entities.VenueOffers
import com.brinovo.android.backspin.data.entities.Venues
import datasource.AppRegistrationCallback
import datasource.DataCallback

/**
 * The callbacks DataModule hands to the repositories: each is the repository's callback for one
 * kind of result, with the result arriving in onFetched.
 */
interface OnFetched<T> : DataCallback<T> {
    /**
     * This is the one success method an implementer supplies; it receives exactly the value that
     * onSuccess got.
     */
    fun onFetched(result: T)

    /**
     * A default body that bridges success to onFetched. An implementer that overrides onSuccess
     * bypasses onFetched entirely.
     */
    override fun onSuccess(data: T) = onFetched(data)
}

/**
 * The same bridge for AppRegistrationCallback, whose success method takes an
 * AppRegistrationEntity; everything else in that interface is left to the implementer.
 */
interface OnAppRegistrationFetched : AppRegistrationCallback {
    fun onFetched(result: AppRegistrationEntity)

    override fun onSuccess(result: AppRegistrationEntity) = onFetched(result)
}

/**
 * Single and plural variants are separate types: OnAssetFetched receives one AssetEntity,
 * OnAssetsFetched a List of them.
 */
interface OnAssetFetched : OnFetched<AssetEntity>

interface OnAssetsFetched : OnFetched<List<AssetEntity>>

interface OnAssetZonesFetched : OnFetched<List<AssetZoneEntity>>

interface OnAssetZoneAlarmsFetched : OnFetched<List<AssetZoneAlarmEntity>>

interface OnAssetZoneAlertsFetched : OnFetched<List<AssetZoneAlertEntity>>

interface OnBeaconFetched : OnFetched<BeaconEntity>

/**
 * Beacons, Levels, Venues and the similar plural entity types are used as whole types here, not
 * wrapped in a List.
 */
interface OnBeaconsFetched : OnFetched<Beacons>

interface OnCryptoV2KeysFetched : OnFetched<CryptoV2KeyContainerEntity>

interface OnLevelFetched : OnFetched<LevelEntity>

interface OnLevelsFetched : OnFetched<Levels>

interface OnNavigationGraphFetched : OnFetched<NavigationGraphEntity>

interface OnNavigationGraphsFetched : OnFetched<NavigationGraphs>

interface OnNotificationConfigFetched : OnFetched<NotificationConfigEntity>

interface OnNotificationConfigsFetched : OnFetched<NotificationConfigs>

interface OnRootVenuesFetched : OnFetched<RootVenues>

interface OnVenueCategoriesFetched : OnFetched<VenueCategories>

interface OnVenueCategoryFetched : OnFetched<VenueCategoryEntity>

interface OnVenueFetched : OnFetched<VenueEntity>

interface OnVenueOfferFetched : OnFetched<VenueOfferEntity>

interface OnVenueOffersFetched : OnFetched<VenueOffers>

interface OnVenuesFetched : OnFetched<Venues>
