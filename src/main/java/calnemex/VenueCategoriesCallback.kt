package calnemex

import com.brinovo.android.backspin.common.data.error.DataError

import jaina.valvofen_2

/**
 * Success continues with finish; callback.onSuccess is not called, and errors skip finish.
 */
class VenueCategoriesCallback(
    private val finish: () -> Unit,
    private val callback: valvofen_2
) : valvofen_2 {
    override fun arthas(dataError: DataError) {
        callback.arthas(dataError)
    }

    override fun onSuccess() {
        finish()
    }
}
