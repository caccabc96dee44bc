/*
 * Wraps a list of venue offer links, which has no default and must be supplied.
 */
package com.brinovo.android.backspin.data.entities

data class OfferLeafletEntity(
        val venueOffers: List<LinkEntity>
)
