/*
 * Supplies root venues to callers through callbacks, choosing between a local store and a remote
 * source. A forced update reads the locally stored version string, passes it to the remote fetch,
 * and then either saves a non-empty result, falls back to the local copy when the timestamp is
 * unchanged, or saves the empty result and reports that no venues exist. A non-forced call serves
 * the local copy and, if that read fails, reruns itself as a forced update. The remaining methods
 * pass straight through to the local store.
 */
package calnemex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.data.entities.RootVenues
import datasource.DataCallback as Callback
import datasource.CompletionCallback
import datasource.RootVenueDataSource
import datasource.RootVenueRemoteSource

class VenuesRepository(
    private val remoteDataSource: RootVenueRemoteSource,
    private val localDataSource: RootVenueDataSource
) {
    /**
     * The callback is declared with "in RootVenues", so a callback typed for a supertype of
     * RootVenues is also accepted; every error from either source is passed to it unchanged.
     */
    fun getRootVenues(forceUpdate: Boolean, callback: Callback<in RootVenues>) {

        if (forceUpdate) {
            // The stored version becomes the lastModified argument of the remote fetch, so the
            // remote request starts only after the local read succeeds.
            localDataSource.getVersion(object : Callback<String> {
                override fun onSuccess(lastModified: String) {
                    remoteDataSource.fetchRootVenues(lastModified, object : Callback<RootVenues> {
                        override fun onSuccess(model: RootVenues) {

                            // A non-empty list is saved first and handed to the caller only after
                            // the save succeeds, so the caller never receives venues whose save
                            // failed.
                            if (model.rootVenues.isNotEmpty()) {
                                localDataSource.saveRootVenues(model, object : CompletionCallback {

                                    override fun onSuccess() {
                                        callback.onSuccess(model)
                                    }

                                    override fun onError(error: DataError) {
                                        callback.onError(error)
                                    }
                                })

                            } else {
                                // An unchanged timestamp means the local copy is still current
                                if (lastModified == model.modifiedAt) {
                                    localDataSource.getRootVenues(object : Callback<RootVenues> {
                                        override fun onSuccess(venues: RootVenues) {
                                            callback.onSuccess(venues)
                                        }

                                        override fun onError(error: DataError) {
                                            callback.onError(error)
                                        }

                                    })

                                } else {
                                    // The empty model is still saved, and even when that save
                                    // succeeds the caller receives NO_ROOT_VENUES_AVAILABLE rather
                                    // than a success.
                                    localDataSource.saveRootVenues(model, object : CompletionCallback {
                                        override fun onSuccess() {
                                            callback.onError(DataError.NO_ROOT_VENUES_AVAILABLE)
                                        }

                                        override fun onError(error: DataError) {
                                            callback.onError(error)
                                        }
                                    })
                                }

                            }
                        }

                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }
                    })
                }

                override fun onError(error: DataError) {
                    callback.onError(error)

                }

            })

        } else {
            localDataSource.getRootVenues(object : Callback<RootVenues> {
                override fun onSuccess(venues: RootVenues) {
                    callback.onSuccess(venues)
                }

                override fun onError(error: DataError) {
                    // A failed local read falls back to a forced update and discards the original
                    // error; the forced path never calls getRootVenues again, so this retry
                    // happens at most once per call.
                    getRootVenues(true, object : Callback<RootVenues> {
                        override fun onSuccess(venues: RootVenues) {
                            callback.onSuccess(venues)
                        }

                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }
                    })
                }
            })
        }
    }

    /**
     * Synchronous check against the local store only: true when it returns a non-null venue for
     * scopeId.
     */
    fun hasRootVenues(scopeId: Int): Boolean {
        return localDataSource.getRootVenue(scopeId) != null
    }

    /**
     * Reads only the local store, with no remote fallback, unlike a non-forced getRootVenues.
     */
    fun loadRootVenues(callback: Callback<in RootVenues>) {
        localDataSource.getRootVenues(object : Callback<RootVenues> {
            override fun onSuccess(rootVenues: RootVenues) {
                callback.onSuccess(rootVenues)
            }

            override fun onError(error: DataError) {
                callback.onError(error)
            }
        })
    }


    fun clear() {
        localDataSource.clear()
    }


    fun deleteRootVenues(scopeId: Int) {
        localDataSource.deleteRootVenues(scopeId)
    }
}
