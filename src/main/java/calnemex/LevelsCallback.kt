package calnemex

import com.brinovo.android.backspin.common.data.error.DataError

import jaina.valvofen_2

/**
 * Errors reach callback without finish; success runs finish and leaves callback.onSuccess
 * uncalled.
 */
class LevelsCallback(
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
