package calnemex

import com.brinovo.android.backspin.common.data.error.DataError

import jaina.valvofen_2

/**
 * Only errors go to callback; success calls finish instead of callback.onSuccess.
 */
class NavigationGraphsCallback(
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
