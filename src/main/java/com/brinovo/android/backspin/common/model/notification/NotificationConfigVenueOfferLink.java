/*
 * Typed link from a notification config to a venue offer. The parent is held in a transient field,
 * not serialized, and reads null until setParent runs; setParent stores it here and also gives it
 * to Link's own setParent.
 */
package com.brinovo.android.backspin.common.model.notification;

import com.brinovo.android.backspin.common.model.Link;
import com.brinovo.android.backspin.common.model.venue.VenueOffer;

/**
 * Link to the venue offer a notification config shows.
 */
public class NotificationConfigVenueOfferLink extends Link<NotificationConfig, VenueOffer> {

    private transient NotificationConfig parent;

    public NotificationConfigVenueOfferLink() {
    }

    public NotificationConfigVenueOfferLink(String childId, String childType, int scopeId) {
        super(childId, childType, scopeId);
    }

    @Override
    public NotificationConfig getParent() {
        return parent;
    }

    @Override
    public void setParent(NotificationConfig parent) {
        super.setParent(parent);
        this.parent = parent;
    }
}
