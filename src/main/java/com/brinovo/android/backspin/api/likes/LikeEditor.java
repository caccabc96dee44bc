package com.brinovo.android.backspin.api.likes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brinovo.android.backspin.api.BackspinSdk;
import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.data.loaders.Callback;
import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.likes.Likeable;
import com.brinovo.android.backspin.common.model.venue.Venue;
import com.brinovo.android.backspin.common.model.venue.VenueOffer;
import com.brinovo.android.backspin.common.utils.usecase.UseCase;
import com.brinovo.android.backspin.data.DataModule;
import com.brinovo.android.backspin.data.arthas.hadronox;
import com.brinovo.android.backspin.data.entities.LikeEntity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An editor class for liking/disliking {@link Likeable} objects.
 */
@Deprecated
public class LikeEditor
{

	/**
	 * The likes held in memory: like and dislike change only this list until synchronize saves it,
	 * and only a successful save replaces it.
	 */
	private List<LikeEntity> likes;

	private DataModule dataModule;

	private int id;

	public LikeEditor(int id, DataModule dataModule)
	{
		this.dataModule = dataModule;
		this.id = id;
		this.likes = dataModule.getLikes(id);
	}

	/**
	 * Returns all fully loaded like object which this editor is responsible for.
	 *
	 * @return the fully loaded like objects
	 */
	public List<Likeable> getAll()
	{
		List<Likeable> objects = new ArrayList<>();

		for (LikeEntity item : likes)
		{
			// Types are matched by the exact strings "Venue" and "VenueOffer". Any other type is
			// skipped without a log, and missing objects are skipped with a warning.
			if ("Venue".equals(item.type))
			{
				Venue venue = BackspinSdk.Data.getVenue(item.id);

				if (venue != null)
					objects.add(venue);
				else
					Logger.Database.w("venue with id " + item.id + " was liked but not found in database");
			}
			else if ("VenueOffer".equals(item.type))
			{
				VenueOffer venueOffer = BackspinSdk.Data.getVenueOffer(item.id);

				if (venueOffer != null)
					objects.add(venueOffer);
				else
					Logger.Database.w("venue offer with id " + item.id + " was liked but not found in database");
			}
		}

		return objects;
	}

	/**
	 * Returns all like objects of the type <code>clazz</code>.
	 *
	 * @param <T>   the type of the objects
	 * @param clazz the exact class of the objects
	 * @return the fully loaded liked objects of type <T>
	 * @see Venue
	 * @see VenueOffer
	 */
	public <T extends Likeable> @NonNull List<T> get(@NonNull Class<T> clazz)
	{
		final List<T> filtered = new LinkedList<>();
		final List<Likeable> allLikes = getAll();

		//noinspection Convert2streamapi
		for (Likeable object : allLikes)
			//noinspection unchecked
			if (object.getClass() == clazz)
				filtered.add((T)object);

		return filtered;
	}

	/**
	 * Returns the fully loaded venues which this editor is responsible for.
	 *
	 * @return the fully loaded venues which this editor is responsible for
	 */
	public @NonNull List<Venue> getVenues()
	{
		return get(Venue.class);
	}

	/**
	 * Returns the fully loaded venues that are liked and match the given type.
	 *
	 * @param venueType the venue type to match
	 * @return the fully loaded venues which are liked that match the given <code>venueType</code>
	 */
	public @NonNull List<Venue> getVenues(@NonNull String venueType)
	{
		// A null venueType removes nothing and returns all liked venues.
		List<Venue> venues = getVenues();

		// Iterating a copy allows removing from venues inside the loop without a
		// ConcurrentModificationException. Venues is a new list from get, so the likes are not
		// touched.
		for (Venue venue : new LinkedList<>(venues))
			if (venueType != null && !venueType.equals(venue.getVenueType()))
				venues.remove(venue);

		return venues;
	}

	/**
	 * Returns the fully loaded offers which this editor is responsible for.
	 *
	 * @return the fully loaded offers which are liked
	 */
	public @NonNull List<VenueOffer> getVenueOffers()
	{
		return get(VenueOffer.class);
	}

	/**
	 * Checks if the given object is liked.
	 *
	 * @param likeable the object to check
	 * @return <code>true</code> if the given object is liked, <code>false</code> otherwise
	 */
	public boolean contains(Likeable likeable)
	{
		// Only resolved objects are compared, so a like whose object is missing gives false.
		return getAll().contains(likeable);
	}

	/**
	 * Add the given object to the liked objects.
	 *
	 * @param likeable the objects to add
	 * @return this {@link LikeEditor}
	 */
	public @NonNull LikeEditor like(@NonNull Likeable likeable)
	{
		// Throws before the null and id checks.
		BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();

		if (likeable == null)
		{
			Logger.w("can not like NULL object");
			return this;
		}

		if (likeable.getId() <= 0)
		{
			Logger.w("can not like object with 0 or negative id");
			return this;
		}

		// Nothing checks for duplicates: liking the same object twice stores two entities, and one
		// dislike removes only one of them.
		likes.add(new LikeEntity(likeable.getType(), likeable.getId()));

		return this;
	}

	/**
	 * Removes the given object from the liked objects.
	 *
	 * @param likeable the objects to remove
	 * @return this {@link LikeEditor}
	 */
	public @NonNull LikeEditor dislike(@NonNull Likeable likeable)
	{
		BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();

		if (likeable == null)
		{
			Logger.w("can not like NULL object");
			return this;
		}

		if (likeable.getId() <= 0)
		{
			Logger.w("can not like object with 0 or negative id");
			return this;
		}

		// List.remove drops the first entity equal to one built from type and id, so the match
		// depends on LikeEntity.equals; no match changes nothing.
		likes.remove(new LikeEntity(likeable.getType(), likeable.getId()));

		return this;
	}

	/**
	 * Saves the edits to the likes through the data module.
	 *
	 * @param listener a callback for the synchronize step
	 */
	public void synchronize(@Nullable final Callback listener)
	{
		BackspinSdk.throwNoRootVenueLoadedExceptionIfNecessary();

		// On error the local edits are kept and the listener, if any, gets the DataError, so
		// synchronize can be retried.
		dataModule.saveLikes(id, likes, new UseCase.UseCaseCallback<hadronox.hogger>()
		{
			@Override
			public void onSuccess(hadronox.hogger result)
			{
				likes = result.arthas();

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
	 * Saves the edits to the likes through the data module.
	 */
	public void synchronize()
	{
		// Without a listener, neither outcome is reported.
		synchronize(null);
	}

}
