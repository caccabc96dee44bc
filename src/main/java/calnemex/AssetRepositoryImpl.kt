/*
 * Implements the asset repository by pairing a remote source with a local store. Reads that take a
 * force flag go to the remote source when forced, save any non-empty result locally, and report
 * success only after that save completes. Unforced reads try the local store first. On a local
 * error they call the same method again with force set to true, and since forced branches never
 * retry, the fallback reaches the remote source once. Reads without a force flag, and the position
 * and single-alert writes, use only the local store, and every result or error is delivered
 * through a callback.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.AssetEntity
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import com.brinovo.android.backspin.data.entities.AssetZoneEntity
import datasource.AssetRepository
import datasource.DataCallback as Callback
import datasource.CompletionCallback

/**
 * The remote source is called only from the forced branches of fetchAssets, getZones, getAlerts
 * and getAlarms. Every other method goes straight to the local store.
 */
class AssetRepositoryImpl(private val remoteDataSource: AssetRepository.ZoneSource,
                          private val localDataSource: AssetRepository.AssetActions) : AssetRepository {

    override fun fetchAssets(force: Boolean,
                           userToken: String,
                           rootVenueId: Int,
                           callback: Callback<List<AssetEntity>>) {
        // When forced, the remote result replaces the local asset cache rather than being merged
        // into it.
        if (force) {
            remoteDataSource.getAssets(userToken,
                    rootVenueId,
                    object : Callback<List<AssetEntity>> {
                        override fun onSuccess(data: List<AssetEntity>) {
                            // Clearing runs as soon as the remote call succeeds, before the save
                            // and even when data is empty. An empty remote answer therefore leaves
                            // the local cache empty, and if the following save fails the caller
                            // gets the error with the cache already cleared.
                            localDataSource.clearAssetCache()
                            // An empty list skips the save and reaches the caller as a success, so
                            // an empty result is never reported as an error.
                            if (data.isNotEmpty()) {
                                // The caller is notified only once the save reports completion. A
                                // save failure is passed on as the error even though the remote
                                // data was fetched.
                                localDataSource.saveAssets(data, object : CompletionCallback {
                                    override fun onSuccess() {
                                        callback.onSuccess(data)
                                    }

                                    override fun onError(error: DataError) {
                                        callback.onError(error)
                                    }
                                })
                            } else {
                                callback.onSuccess(data)
                            }
                        }

                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }
                    })
        } else {
            // The unforced path serves assets from the local store and never contacts the remote
            // source unless that read fails.
            localDataSource.getAssets(rootVenueId,
                    object : Callback<List<AssetEntity>> {
                        override fun onSuccess(data: List<AssetEntity>) {
                            callback.onSuccess(data)
                        }

                        override fun onError(error: DataError) {
                            // A local error retries this method with force true. The forced branch
                            // does not recurse, so the fallback ends after one remote call, and
                            // its result or error is what the caller sees.
                            fetchAssets(true, userToken, rootVenueId, callback)
                        }
                    })
        }
    }

    /**
     * Unlike the fetchAssets above, the forced path here does not clear the asset cache. Fetched
     * assets are saved next to whatever is already cached.
     */
    override fun fetchAssets(force: Boolean,
                                        userToken: String,
                                        rootVenueId: Int,
                                        externalIds: List<String>,
                                        callback: Callback<List<AssetEntity>>) {
        // The flow matches the venue-wide overload, except that the external ids are also sent to
        // the remote source, so only matching assets are fetched and saved.
        if (force) {
            remoteDataSource.getAssetsByExternalIds(userToken,
                    rootVenueId,
                    externalIds,
                    object : Callback<List<AssetEntity>> {
                        override fun onSuccess(data: List<AssetEntity>) {
                            if (data.isNotEmpty()) {
                                localDataSource.saveAssets(data, object : CompletionCallback {
                                    override fun onSuccess() {
                                        callback.onSuccess(data)
                                    }

                                    override fun onError(error: DataError) {
                                        callback.onError(error)
                                    }
                                })
                            } else {
                                callback.onSuccess(data)
                            }
                        }

                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }
                    })
        } else {
            localDataSource.getAssetsByExternalIds(rootVenueId,
                    externalIds,
                    object : Callback<List<AssetEntity>> {
                        override fun onSuccess(data: List<AssetEntity>) {
                            callback.onSuccess(data)
                        }

                        override fun onError(error: DataError) {
                            // The fallback calls the five-argument overload with the same external
                            // ids, so the remote request keeps the id filter.
                            fetchAssets(true, userToken, rootVenueId, externalIds, callback)
                        }
                    }
            )
        }
    }

    /**
     * This is a local-only lookup of one asset with no remote fallback, so a local error goes
     * straight to the caller.
     */
    fun getAsset(assetId: String,
                          callback: Callback<AssetEntity>) {
        localDataSource.getAsset(assetId, object : Callback<AssetEntity> {
            override fun onSuccess(data: AssetEntity) {
                callback.onSuccess(data)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getAssetsByExternalIds(rootVenueId: Int,
                                        externalIds: List<String>,
                                        callback: Callback<List<AssetEntity>>) {
        // An empty id list means no filter, so the call returns every locally stored asset for the
        // venue rather than an empty list. For example, externalIds [] for venue 7 calls
        // getAssets(7), while ["x"] calls getAssetsByExternalIds(7, ["x"]).
        if (externalIds.isNotEmpty()) {
            localDataSource.getAssetsByExternalIds(rootVenueId,
                    externalIds,
                    object : Callback<List<AssetEntity>> {
                        override fun onSuccess(data: List<AssetEntity>) {
                            callback.onSuccess(data)
                        }

                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }
                    }
            )
        } else {
            localDataSource.getAssets(rootVenueId,
                    object : Callback<List<AssetEntity>> {
                        override fun onSuccess(data: List<AssetEntity>) {
                            callback.onSuccess(data)
                        }

                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }
                    }
            )
        }

    }

    /**
     * The position is written only to the local store, and the caller's callback is handed over
     * directly, so completion and errors come from the local store unchanged.
     */
    fun updatePosition(assetId: String,
                                position: AssetPositionEntity,
                                callback: CompletionCallback) {
        localDataSource.savePosition(assetId, position, callback)
    }

    /**
     * This is a local-only zone read. Unlike the overload with a force flag, it never falls back
     * to the remote source.
     */
    fun getZones(rootVenueId: Int,
                          callback: Callback<List<AssetZoneEntity>>) {
        localDataSource.getZones(rootVenueId,
                object : Callback<List<AssetZoneEntity>> {
                    override fun onSuccess(data: List<AssetZoneEntity>) {
                        callback.onSuccess(data)
                    }

                    override fun onError(error: DataError) {
                        callback.onError(error)
                    }
                })
    }

    fun getZones(force: Boolean,
                          rootVenueId: Int,
                          callback: Callback<List<AssetZoneEntity>>) {
        if (force) {
            // The remote zone request takes only the venue id, with no user token. Nothing is
            // cleared before the save, unlike the first fetchAssets.
            remoteDataSource.getZones(rootVenueId, object : Callback<List<AssetZoneEntity>> {
                override fun onSuccess(data: List<AssetZoneEntity>) {
                    // Only a non-empty remote list is saved. An empty one is reported as success
                    // without touching the local store.
                    if (data.isNotEmpty()) {
                        localDataSource.saveZones(data, object : CompletionCallback {
                            override fun onSuccess() {
                                callback.onSuccess(data)
                            }

                            override fun onError(error: DataError) {
                                callback.onError(error)
                            }
                        })
                    } else {
                        callback.onSuccess(data)
                    }

                }

                override fun onError(error: DataError) {
                    callback.onError(error)
                }
            })
        } else {
            localDataSource.getZones(rootVenueId, object : Callback<List<AssetZoneEntity>> {
                override fun onSuccess(data: List<AssetZoneEntity>) {
                    callback.onSuccess(data)
                }

                override fun onError(error: DataError) {
                    // A local error retries with force true, so the zones are fetched remotely
                    // once and then saved.
                    getZones(true, rootVenueId, callback)
                }
            })
        }
    }

    /**
     * This reads alerts for the given asset ids from the local store only, and a local error goes
     * straight to the caller.
     */
    fun getAlerts(assetIds: List<String>,
                           callback: Callback<List<AssetZoneAlertEntity>>) {
        localDataSource.getZoneAlerts(assetIds, object : Callback<List<AssetZoneAlertEntity>> {
            override fun onSuccess(data: List<AssetZoneAlertEntity>) {
                callback.onSuccess(data)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    /**
     * The forced path saves remote alerts without clearing old ones first. The non-force path
     * reads alerts by venue through getZoneAlerts.
     */
    fun getAlerts(force: Boolean,
                           userToken: String,
                           rootVenueId: Int,
                           callback: Callback<List<AssetZoneAlertEntity>>) {
        if (force) {
            remoteDataSource.getZoneAlerts(userToken,
                    rootVenueId,
                    object : Callback<List<AssetZoneAlertEntity>> {
                        override fun onSuccess(data: List<AssetZoneAlertEntity>) {
                            if (data.isNotEmpty()) {
                                // The caller hears of success only after the save completes, and a
                                // save error replaces the fetched data in the result.
                                localDataSource.saveZoneAlerts(data, object : CompletionCallback {
                                    override fun onSuccess() {
                                        callback.onSuccess(data)
                                    }

                                    override fun onError(error: DataError) {
                                        callback.onError(error)
                                    }
                                })
                            } else {
                                callback.onSuccess(data)
                            }
                        }

                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }
                    })
        } else {
            localDataSource.getZoneAlerts(rootVenueId,
                    object : Callback<List<AssetZoneAlertEntity>> {
                        override fun onSuccess(data: List<AssetZoneAlertEntity>) {
                            callback.onSuccess(data)
                        }

                        override fun onError(error: DataError) {
                            // A local error retries with force true, which reaches the remote
                            // source once and uses userToken for that request.
                            getAlerts(true, userToken, rootVenueId, callback)
                        }
                    })
        }
    }

    /**
     * The single alert is wrapped in a one-element list so the batch save can be reused, and the
     * caller's callback is passed through as is.
     */
    fun saveZoneAlert(zoneAlert: AssetZoneAlertEntity,
                               callback: CompletionCallback) {
        localDataSource.saveZoneAlerts(listOf(zoneAlert), callback)
    }

    /**
     * This reads alarms for a whole venue from the local store only, through the overload of
     * getZoneAlarms that takes a venue id.
     */
    fun getVenueAlarms(rootVenueId: Int,
                                callback: Callback<List<AssetZoneAlarmEntity>>) {
        localDataSource.getZoneAlarms(rootVenueId,
                object : Callback<List<AssetZoneAlarmEntity>> {
                    override fun onSuccess(data: List<AssetZoneAlarmEntity>) {
                        callback.onSuccess(data)
                    }

                    override fun onError(error: DataError) {
                        callback.onError(error)
                    }
                })
    }

    /**
     * This reads alarms for the given asset ids from the local store only, through the overload of
     * getZoneAlarms that takes a list.
     */
    fun getAlarms(assetIds: List<String>,
                           callback: Callback<List<AssetZoneAlarmEntity>>) {
        localDataSource.getZoneAlarms(assetIds, object : Callback<List<AssetZoneAlarmEntity>> {
            override fun onSuccess(data: List<AssetZoneAlarmEntity>) {
                callback.onSuccess(data)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }

    fun getAlarms(force: Boolean,
                           userToken: String,
                           rootVenueId: Int,
                           assetIds: List<String>,
                           callback: Callback<List<AssetZoneAlarmEntity>>) {
        // When forced, the alarm cache is cleared before the remote result is saved, with the
        // scope of the clearing set by assetIds.
        if (force) {
            remoteDataSource.getZoneAlarms(userToken,
                    rootVenueId,
                    assetIds,
                    object : Callback<List<AssetZoneAlarmEntity>> {
                        override fun onSuccess(data: List<AssetZoneAlarmEntity>) {
                            // An empty id list clears the whole alarm cache, and a non-empty one
                            // clears only the listed assets. For example, assetIds ["a", "b"] with
                            // a remote result of [] clears the alarms for a and b, skips the save
                            // and reports an empty success.
                            if (assetIds.isEmpty()) {
                                localDataSource.clearAlarmCache()
                            } else {
                                localDataSource.clearAlarmCache(assetIds)
                            }
                            if (data.isNotEmpty()) {
                                localDataSource.saveZoneAlarms(data, object : CompletionCallback {
                                    override fun onSuccess() {
                                        callback.onSuccess(data)
                                    }

                                    override fun onError(error: DataError) {
                                        callback.onError(error)
                                    }
                                })
                            } else {
                                callback.onSuccess(data)
                            }
                        }

                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }
                    })
        } else {
            // The unforced read filters by asset ids only. rootVenueId and userToken come into
            // play only if this local read fails and the call is retried with force true.
            localDataSource.getZoneAlarms(assetIds,
                    object : Callback<List<AssetZoneAlarmEntity>> {
                        override fun onSuccess(data: List<AssetZoneAlarmEntity>) {
                            callback.onSuccess(data)
                        }

                        override fun onError(error: DataError) {
                            getAlarms(true, userToken, rootVenueId, assetIds, callback)
                        }
                    })
        }
    }

    /**
     * Only the local store is cleared, and the remote source is left untouched.
     */
    fun clearCache() {
        localDataSource.clear()
    }
}
