/*
 * Groups keys with divisor and offset values, which default to zero and an empty collection.
 */
package com.brinovo.android.backspin.common.model

class CryptoV2KeyContainer: BaseEntity() {

    var divisor = 0L
    var offset = 0L
    var keys: Collection<CryptoV2Key> = emptyList()

}
