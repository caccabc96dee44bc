/*
 * Holds one key's bytes and index; the transient parent field is excluded from serialization.
 */
package com.brinovo.android.backspin.common.model

import kotlin.jvm.Transient

class CryptoV2Key: BaseEntity() {
    var index = 0L
    @Transient
    lateinit var parent: CryptoV2KeyContainer
    var key = byteArrayOf()
}
