package calnemex

import com.brinovo.android.backspin.common.data.error.DataError

import jaina.valvofen_2

/**
 * Success calls finish instead of callback.onSuccess; an error skips finish.
 */
class NotificationConfigsCallback(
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
