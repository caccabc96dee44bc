package calnemex

import com.brinovo.android.backspin.common.data.error.DataError

import jaina.valvofen_2

/**
 * Success continues with finish, not callback.onSuccess; errors never call finish.
 */
class BeaconsCallback(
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
