/*
 * Reports a sync result as an uploaded event count or a DataError.
 */
package dorlavex

import com.brinovo.android.backspin.common.data.error.DataError

interface UploadCallback {
    fun onUploaded(uploadedEvents: Int)
    fun onError(error: DataError)
}
