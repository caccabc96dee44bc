/*
 * Declares venue offer storage: lists by scope or by scope and type string, a nullable lookup by
 * id, a bulk insert, and deletes by scope or all at once.
 */
package dao

import com.brinovo.android.backspin.data.entities.VenueOfferEntity

interface VenueOfferDao : EntityDao<VenueOfferEntity> {

    fun deleteByScopeId(scopeId: Int)

    fun getByScopeAndType(scopeId: Int, type: String): List<VenueOfferEntity>

    fun insertAll(venueOffers: List<VenueOfferEntity>): LongArray

    fun getByScopeId(scopeId: Int): List<VenueOfferEntity>

    fun deleteAll()

    fun getById(venueOfferId: Int): VenueOfferEntity?
}
