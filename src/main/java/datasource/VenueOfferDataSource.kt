/*
 * Venue offer storage: a scope's offers are saved, read, filtered by a type string or deleted
 * together, and getOffer finds one by numeric id.
 */
package datasource

import com.brinovo.android.backspin.data.entities.VenueOfferEntity
import com.brinovo.android.backspin.data.entities.VenueOffers

interface VenueOfferDataSource {
    fun getOffersByType(scopeId: Int, type: String, callback: DataCallback<VenueOffers>)
    fun getOffer(id: Int, callback: DataCallback<VenueOfferEntity>)
    fun saveOffers(scopeId: Int, entities: VenueOffers, callback: CompletionCallback)
    fun getOffers(scopeId: Int, callback: DataCallback<VenueOffers>)
    fun deleteOffers(scopeId: Int)
    fun clear()
}
