package com.brinovo.android.backspin.api.leaflet;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brinovo.android.backspin.api.BackspinSdk;
import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.data.loaders.Callback;
import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.leaflet.LeafletEntry;
import com.brinovo.android.backspin.common.model.venue.VenueOffer;
import com.brinovo.android.backspin.common.utils.usecase.UseCase;
import com.brinovo.android.backspin.data.DataModule;
import com.brinovo.android.backspin.data.arthas.chromaggus;
import com.brinovo.android.backspin.data.entities.LinkEntity;
import com.brinovo.android.backspin.data.entities.OfferLeafletEntity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An editor class for adding, removing and synchronizing leaflet entries.
 */
@Deprecated
public class LeafletEditor
{

	/**
	 * The leaflet held in memory: add and remove change only this object until synchronize saves
	 * it, and only a successful save replaces it.
	 */
	private OfferLeafletEntity leaflet;

	private DataModule dataModule;

	private int offerLeafletId;

	public LeafletEditor(int offerLeafletId, DataModule dataModule)
	{
		this.dataModule = dataModule;
		this.offerLeafletId = offerLeafletId;
		// Read once here, so later calls see this snapshot plus local edits, not fresh data, until
		// synchronize succeeds.
		this.leaflet = dataModule.getOfferLeaflet(offerLeafletId);
	}

	/**
	 * Returns all fully loaded leaflet entries.
	 *
	 * @return the fully loaded leaflet entries
	 */
	public @NonNull List<LeafletEntry> getAll()
	{
		List<LeafletEntry> offers = new ArrayList<>();

		// Every call resolves each link again, so cost grows with the leaflet. Links whose offer
		// is missing are skipped with a warning, so the result can be shorter than the link list.
		for (LinkEntity item : leaflet.venueOffers)
		{
			VenueOffer venueOffer = BackspinSdk.Data.getVenueOffer(item.id);

			if (venueOffer != null)
				offers.add(venueOffer);
			else
				Logger.Database.w("venue offer with id " + item.id
						+ " was found on the leaflet but not in the database");
		}

		return offers;
	}

	/**
	 * Returns all leaflet entries of the type <code>clazz</code>.
	 *
	 * @param <T>   the type of the leaflet entries
	 * @param clazz the exact class of the leaflet entries
	 * @return the fully loaded leaflet entries of type <T>
	 * @see VenueOffer
	 */
	public <T extends LeafletEntry> @NonNull List<T> get(@NonNull Class<T> clazz)
	{
		final List<T> filtered = new LinkedList<>();
		final List<LeafletEntry> allEntries = getAll();

		for (LeafletEntry entry : allEntries)
			//noinspection unchecked
			if (entry.getClass() == clazz)
				filtered.add((T)entry);

		return filtered;
	}

	/**
	 * Returns the fully loaded offers on the leaflet.
	 *
	 * @return the fully loaded offers
	 */
	public @NonNull List<VenueOffer> getVenueOffers()
	{
		return get(VenueOffer.class);
	}

	/**
	 * Checks if a specific leaflet entry exists on the leaflet.
	 *
	 * @param entry the entry to check
	 * @return <code>true</code> if it exists, <code>false</code> otherwise
	 */
	public boolean contains(LeafletEntry entry)
	{
		// Only resolved entries are compared, so an entry whose link exists but whose offer is
		// missing gives false.
		return getAll().contains(entry);
	}

	/**
	 * Adds a leaflet entry to the leaflet.
	 *
	 * @param entry the entry to add
	 * @return this {@link LeafletEditor}
	 */
	public @NonNull LeafletEditor add(@NonNull LeafletEntry entry)
	{
		// Throws before any argument checks, so a missing root venue fails even for invalid
		// entries.
		BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();

		// @NonNull is only an annotation and is not enforced at runtime, so null can still arrive
		// here.
		if (entry == null)
		{
			Logger.w("can not add NULL object to leaflet");
			return this;
		}

		if (entry.getId() <= 0)
		{
			Logger.w("can not add object with 0 or negative id to leaflet");
			return this;
		}

		// only allow to add objects which are not yet contained in the leaflet
		for (LeafletEntry containedEntry : getAll())
			if (containedEntry.getType().equals(entry.getType()) && containedEntry.getId() == entry.getId())
				return this;

		// we currently only support venue offers on the leaflet
		if (entry instanceof VenueOffer)
			this.leaflet.venueOffers.add(new LinkEntity(entry.getId()));

		// Entries that are not VenueOffer, or are already present by type and id, leave the
		// leaflet unchanged; the editor is returned either way for chaining.
		return this;
	}

	/**
	 * Removes a leaflet entry from the leaflet.
	 *
	 * @param entry the entry to remove
	 * @return this {@link LeafletEditor}
	 */
	public @NonNull LeafletEditor remove(@NonNull LeafletEntry entry)
	{
		BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();

		if (entry == null)
		{
			Logger.w("can not add NULL object to leaflet");
			return this;
		}

		if (entry.getId() <= 0)
		{
			Logger.w("can not add object with 0 or negative id to leaflet");
			return this;
		}

		// we currently only support venue offers on the leaflet
		if (entry instanceof VenueOffer)
			this.leaflet.venueOffers.remove(new LinkEntity(entry.getId()));

		// List.remove drops only the first link equal to a new LinkEntity with this id, so the
		// match depends on LinkEntity.equals; an unknown id changes nothing.
		return this;
	}

	/**
	 * Saves the edits to the leaflet through the data module.
	 *
	 * @param listener a callback for the synchronization step
	 */
	public void synchronize(@Nullable final Callback listener)
	{
		BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();

		// On error the local edits are kept and the listener, if any, gets the DataError, so
		// synchronize can be called again.
		dataModule.saveOfferLeaflet(offerLeafletId, leaflet, new UseCase.UseCaseCallback<chromaggus.hogger>()
		{
			@Override
			public void onSuccess(chromaggus.hogger result)
			{
				leaflet = result.arthas();

				if (listener != null)
					listener.onSuccess();
			}

			@Override
			public void onError(@NotNull DataError e)
			{
				if (listener != null)
					listener.onError(e);
			}
		});
	}

	/**
	 * Saves the edits to the leaflet through the data module.
	 */
	public void synchronize()
	{
		// Without a listener, neither success nor failure is reported.
		synchronize(null);
	}

}
