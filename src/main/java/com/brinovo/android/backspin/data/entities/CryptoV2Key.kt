/*
 * Holds one numbered key entry with its raw bytes, and compares and hashes those bytes by content.
 */
package com.brinovo.android.backspin.data.entities

data class CryptoV2Key(
    var id: String,
    var index: Long,
    var key: ByteArray = ByteArray(0)
) {
    // Compares the key bytes by content instead of by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CryptoV2Key

        if (id != other.id) return false
        if (index != other.index) return false
        if (!key.contentEquals(other.key)) return false

        return true
    }

    /**
     * Hashes the key bytes by content, so two keys that equals treats as the same also share a
     * hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + index.hashCode()
        result = 31 * result + key.contentHashCode()
        return result
    }
}
