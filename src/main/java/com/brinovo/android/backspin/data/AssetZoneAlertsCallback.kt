/*
 * Hands an alert list back through a caller-owned Ref: success writes it and failure writes
 * nothing, so the caller must treat the element's prior value as the not-found result.
 */
package com.brinovo.android.backspin.data

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity
import callback.DataCallback
import kotlin.jvm.internal.Ref

/**
 * Collects data into given [result] object reference and reports database errors into log.
 */
class AssetZoneAlertsCallback(private val result: Ref.ObjectRef<List<AssetZoneAlertEntity>>,
                              private val module: DataModule): DataCallback<List<AssetZoneAlertEntity>> {

    /**
     * An empty list still counts as success and replaces the prior value.
     */
    override fun onSuccess(data: List<AssetZoneAlertEntity>) {
        result.element = data
    }

    override fun onError(error: DataError) {
        Logger.Database.w(error.getMessage(module.context))
    }
}
