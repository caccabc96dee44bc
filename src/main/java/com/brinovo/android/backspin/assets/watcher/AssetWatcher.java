/*
 * Holds a set of asset ids and optional position, alert and connection listeners for one root
 * venue, and registers itself with an assets module so that module can read them. Every mutator
 * returns the same instance so calls can be chained. The ids live in a hash set, so adding an id
 * twice keeps one copy and removing an absent id does nothing. Configure first, then call start,
 * which points the module at this watcher's venue and adds the watcher; stop only removes it.
 */
package com.brinovo.android.backspin.assets.watcher;

import com.brinovo.android.backspin.assets.AssetsModule;
import com.brinovo.android.backspin.assets.model.Asset;
import com.brinovo.android.backspin.common.model.venue.RootVenue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssetWatcher {

    private AssetsModule assetsModule;

    private RootVenue rootVenue;

    private Set<String> assetIds;

    private AssetPositionUpdateListener positionUpdateListener;

    private AssetAlertListener alertListener;

    private ConnectionListener connectionListener;

    public AssetWatcher(AssetsModule assetsModule, RootVenue rootVenue) {
        this.assetsModule = assetsModule;
        this.rootVenue = rootVenue;

        assetIds = new HashSet<>();
    }

    public AssetWatcher addAsset(Asset asset) {
        assetIds.add(asset.getId());

        return this;
    }

    public AssetWatcher addAsset(String assetId) {
        assetIds.add(assetId);

        return this;
    }

    public AssetWatcher addAssets(List<Asset> assets) {
        for (Asset asset : assets) assetIds.add(asset.getId());

        return this;
    }

    public AssetAlertListener getAssetAlertListener() {
        return alertListener;
    }

    public Set<String> getAssetIds() {
        // Returns the live set, not a copy, so changes made through it alter what this watcher
        // holds.
        return assetIds;
    }

    public AssetPositionUpdateListener getAssetPositionUpdateListener() {
        return positionUpdateListener;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public RootVenue getRootVenue() {
        return rootVenue;
    }

    public int getScopeId() {
        // Read from the root venue on every call rather than cached at construction.
        return rootVenue.getOwnScopeId();
    }

    public AssetWatcher removeAsset(Asset asset) {
        assetIds.remove(asset.getId());

        return this;
    }

    public AssetWatcher removeAsset(String assetId) {
        assetIds.remove(assetId);

        return this;
    }

    public AssetWatcher removeAssets(List<Asset> assets) {
        for (Asset asset : assets) assetIds.remove(asset.getId());

        return this;
    }

    public AssetWatcher setAlertListener(AssetAlertListener listener) {
        alertListener = listener;

        return this;
    }

    public AssetWatcher setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;

        return this;
    }

    public AssetWatcher setPositionUpdateListener(AssetPositionUpdateListener listener) {
        positionUpdateListener = listener;

        return this;
    }

    public AssetWatcher start() {
        // The venue is set before the watcher is added, so the module already holds this venue
        // when it gains the watcher.
        assetsModule.setRootVenue(rootVenue);
        assetsModule.addWatcher(this);

        return this;
    }

    public AssetWatcher stop() {
        // The module's root venue is left as start set it; only the watcher registration is
        // undone.
        assetsModule.removeWatcher(this);

        return this;
    }
}
