/*
 * Maps VenueOfferEntity objects to and from rows of the VenueOffer table through Room's SQLite
 * wrappers. The constructor builds every write statement once: two insert adapters that differ
 * only in their conflict clause, an id-keyed update adapter, an id-keyed delete adapter, and two
 * shared delete statements. Reads bind their arguments into a pooled RoomSQLiteQuery, walk the
 * cursor and rebuild each entity column by column. The shared Converters instance turns the venues
 * list and the customFields map into text when binding, and back when reading. Writes run inside a
 * database transaction that is marked successful only after the statement has run without
 * throwing.
 */
package valvofen;

import dao.VenueOfferDao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brinovo.android.backspin.data.entities.Converters;
import com.brinovo.android.backspin.data.entities.LinkEntity;
import com.brinovo.android.backspin.data.entities.VenueOfferEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Room access to the VenueOffer table behind VenueOfferDao. Every method blocks the calling thread,
 * and each one is a self-contained read or transaction.
 */
public final class VenueOfferDao_Impl implements VenueOfferDao {
	/**
	 * One Converters instance is shared by all four binders and all three readers. Data written
	 * through fromLinks and fromHashMap must be readable by linksFromString and hashMapFromString,
	 * or rows stored here will not rebuild into the same entity.
	 */
	private final Converters converters;

	/**
	 * The database passed to the constructor. Every adapter, shared statement, query and
	 * transaction in this class runs against it.
	 */
	private final RoomDatabase database;

	/**
	 * Used by insertAll. With OR REPLACE, a row whose id conflicts with an existing row overwrites
	 * that row instead of failing. For example, inserting an entity with id 5 when id 5 exists
	 * leaves one row carrying the new values.
	 */
	private final EntityInsertionAdapter<VenueOfferEntity> insertionAdapterReplace;

	/**
	 * Used by insert. With OR ABORT, a conflicting id makes the statement throw, so an existing
	 * row is left unchanged.
	 */
	private final EntityInsertionAdapter<VenueOfferEntity> insertionAdapter;

	/**
	 * Binds only the entity's id, so a row is deleted whenever its id matches, whatever the other
	 * fields of the passed entity hold.
	 */
	private final EntityDeletionOrUpdateAdapter<VenueOfferEntity> deletionAdapter;

	/**
	 * Rewrites all twelve columns of the row whose id equals the entity's id.
	 */
	private final EntityDeletionOrUpdateAdapter<VenueOfferEntity> updateAdapter;

	/**
	 * Compiled once and reused. Each call binds the scope id fresh after acquire and returns the
	 * statement with release.
	 */
	private final SharedSQLiteStatement deleteByScopeIdStatement;

	/**
	 * Takes no arguments, so nothing is bound before it runs.
	 */
	private final SharedSQLiteStatement deleteAllStatement;

	/**
	 * Column order in every adapter is fixed as id, modifiedAt, scopeId, description, name,
	 * relativeImageUrl, offerType, activeFrom, activeUntil, url, venues, customFields. Bind
	 * positions 1 to 12 follow that order, so adding a column means updating each SQL string and
	 * each binder together.
	 */
	public VenueOfferDao_Impl(@NonNull final RoomDatabase __db) {
		this.converters = new Converters();
		this.database = __db;
		this.insertionAdapterReplace = new EntityInsertionAdapter<VenueOfferEntity>(__db) {
			@Override
			@NonNull
			public String createQuery() {
				return "INSERT OR REPLACE INTO `VenueOffer` (`id`,`modifiedAt`,`scopeId`,`description`,`name`,`relativeImageUrl`,`offerType`,`activeFrom`,`activeUntil`,`url`,`venues`,`customFields`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(@NonNull final SupportSQLiteStatement statement,
					final VenueOfferEntity entity) {
				// id and scopeId are bound directly with no null branch. Every text field below
				// gets an explicit bindNull when it is null, because SQLite's bindString rejects a
				// null value.
				statement.bindLong(1, entity.id);
				if (entity.modifiedAt == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, entity.modifiedAt);
				}
				statement.bindLong(3, entity.scopeId);
				if (entity.description == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, entity.description);
				}
				if (entity.name == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, entity.name);
				}
				if (entity.relativeImageUrl == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, entity.relativeImageUrl);
				}
				if (entity.offerType == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, entity.offerType);
				}
				if (entity.activeFrom == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, entity.activeFrom);
				}
				if (entity.activeUntil == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, entity.activeUntil);
				}
				if (entity.url == null) {
					statement.bindNull(10);
				} else {
					statement.bindString(10, entity.url);
				}
				// The venues list is stored as text. If the converter yields null, the column is
				// stored as SQL NULL rather than as a string.
				final String _tmp = converters.fromLinks(entity.venues);
				if (_tmp == null) {
					statement.bindNull(11);
				} else {
					statement.bindString(11, _tmp);
				}
				// customFields is stored the same way as venues. A null result from fromHashMap
				// becomes SQL NULL in column 12.
				final String _tmp_1 = converters.fromHashMap(entity.customFields);
				if (_tmp_1 == null) {
					statement.bindNull(12);
				} else {
					statement.bindString(12, _tmp_1);
				}
			}
		};
		// The binder below is identical to the replace adapter's binder. Only the conflict clause
		// in the SQL differs, so the two must be kept in step.
		this.insertionAdapter = new EntityInsertionAdapter<VenueOfferEntity>(__db) {
			@Override
			@NonNull
			public String createQuery() {
				return "INSERT OR ABORT INTO `VenueOffer` (`id`,`modifiedAt`,`scopeId`,`description`,`name`,`relativeImageUrl`,`offerType`,`activeFrom`,`activeUntil`,`url`,`venues`,`customFields`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(@NonNull final SupportSQLiteStatement statement,
					final VenueOfferEntity entity) {
				statement.bindLong(1, entity.id);
				if (entity.modifiedAt == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, entity.modifiedAt);
				}
				statement.bindLong(3, entity.scopeId);
				if (entity.description == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, entity.description);
				}
				if (entity.name == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, entity.name);
				}
				if (entity.relativeImageUrl == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, entity.relativeImageUrl);
				}
				if (entity.offerType == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, entity.offerType);
				}
				if (entity.activeFrom == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, entity.activeFrom);
				}
				if (entity.activeUntil == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, entity.activeUntil);
				}
				if (entity.url == null) {
					statement.bindNull(10);
				} else {
					statement.bindString(10, entity.url);
				}
				final String _tmp = converters.fromLinks(entity.venues);
				if (_tmp == null) {
					statement.bindNull(11);
				} else {
					statement.bindString(11, _tmp);
				}
				final String _tmp_1 = converters.fromHashMap(entity.customFields);
				if (_tmp_1 == null) {
					statement.bindNull(12);
				} else {
					statement.bindString(12, _tmp_1);
				}
			}
		};
		this.deletionAdapter = new EntityDeletionOrUpdateAdapter<VenueOfferEntity>(__db) {
			@Override
			@NonNull
			public String createQuery() {
				return "DELETE FROM `VenueOffer` WHERE `id` = ?";
			}

			@Override
			public void bind(@NonNull final SupportSQLiteStatement statement,
					final VenueOfferEntity entity) {
				statement.bindLong(1, entity.id);
			}
		};
		// The update SQL has thirteen placeholders: twelve SET values in column order, then the id
		// used in the WHERE clause.
		this.updateAdapter = new EntityDeletionOrUpdateAdapter<VenueOfferEntity>(__db) {
			@Override
			@NonNull
			public String createQuery() {
				return "UPDATE OR ABORT `VenueOffer` SET `id` = ?,`modifiedAt` = ?,`scopeId` = ?,`description` = ?,`name` = ?,`relativeImageUrl` = ?,`offerType` = ?,`activeFrom` = ?,`activeUntil` = ?,`url` = ?,`venues` = ?,`customFields` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(@NonNull final SupportSQLiteStatement statement,
					final VenueOfferEntity entity) {
				statement.bindLong(1, entity.id);
				if (entity.modifiedAt == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, entity.modifiedAt);
				}
				statement.bindLong(3, entity.scopeId);
				if (entity.description == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, entity.description);
				}
				if (entity.name == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, entity.name);
				}
				if (entity.relativeImageUrl == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, entity.relativeImageUrl);
				}
				if (entity.offerType == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, entity.offerType);
				}
				if (entity.activeFrom == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, entity.activeFrom);
				}
				if (entity.activeUntil == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, entity.activeUntil);
				}
				if (entity.url == null) {
					statement.bindNull(10);
				} else {
					statement.bindString(10, entity.url);
				}
				final String _tmp = converters.fromLinks(entity.venues);
				if (_tmp == null) {
					statement.bindNull(11);
				} else {
					statement.bindString(11, _tmp);
				}
				final String _tmp_1 = converters.fromHashMap(entity.customFields);
				if (_tmp_1 == null) {
					statement.bindNull(12);
				} else {
					statement.bindString(12, _tmp_1);
				}
				// The WHERE parameter and the SET id both come from entity.id. The row is found by
				// the entity's own id and keeps that id, so this adapter cannot move a row to a
				// new id.
				statement.bindLong(13, entity.id);
			}
		};
		// The scope id is a placeholder, so one compiled statement serves every scope value.
		this.deleteByScopeIdStatement = new SharedSQLiteStatement(__db) {
			@Override
			@NonNull
			public String createQuery() {
				final String _query = "DELETE FROM VenueOffer WHERE scopeId = ?";
				return _query;
			}
		};
		this.deleteAllStatement = new SharedSQLiteStatement(__db) {
			@Override
			@NonNull
			public String createQuery() {
				final String _query = "DELETE FROM VenueOffer";
				return _query;
			}
		};
	}

	/**
	 * Reports no converter classes that must be supplied from outside. The Converters instance
	 * used here is created in the constructor.
	 */
	@NonNull
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}

	@Override
	public long[] insertAll(final List<VenueOfferEntity> items) {
		// Room's check that this blocking call is not made while a suspending transaction is in
		// progress.
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();
		try {
			// The whole list is written in one transaction. If any row throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back the rows already
			// inserted. Returned row ids follow the order of items, and an empty list yields an
			// empty array.
			final long[] _result = this.insertionAdapterReplace.insertAndReturnIdsArray(items);
			this.database.setTransactionSuccessful();
			return _result;
		} finally {
			// Runs whether or not the insert threw, committing only if setTransactionSuccessful
			// was reached.
			this.database.endTransaction();
		}
	}

	@Override
	public List<VenueOfferEntity> getByScopeId(final int scopeId) {
		final String _sql = "SELECT * FROM VenueOffer WHERE scopeId = ?";
		// Takes a pooled query object sized for one argument. It must be released in the finally
		// block so the pool gets it back.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, scopeId);
		this.database.assertNotSuspendingTransaction();
		// The false flag asks for the cursor as returned rather than a copied one, and the null
		// means the query cannot be cancelled.
		final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			// Column indexes are resolved by name once, before the loop. getColumnIndexOrThrow
			// throws if the table lacks a column, for instance when the stored schema differs from
			// this mapping.
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
			final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
			final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
			final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
			final int _cursorIndexOfOfferType = CursorUtil.getColumnIndexOrThrow(_cursor, "offerType");
			final int _cursorIndexOfActiveFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "activeFrom");
			final int _cursorIndexOfActiveUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "activeUntil");
			final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
			final int _cursorIndexOfVenues = CursorUtil.getColumnIndexOrThrow(_cursor, "venues");
			final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
			// Capacity is taken from the row count, so the list does not grow while it is filled.
			final List<VenueOfferEntity> _result = new ArrayList<VenueOfferEntity>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final VenueOfferEntity _item;
				final int _tmpId;
				_tmpId = _cursor.getInt(_cursorIndexOfId);
				final String _tmpModifiedAt;
				// The isNull check turns a NULL column into a Java null. Each nullable text column
				// below repeats this pattern.
				if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
					_tmpModifiedAt = null;
				} else {
					_tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
				}
				final int _tmpScopeId;
				_tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
				final String _tmpDescription;
				if (_cursor.isNull(_cursorIndexOfDescription)) {
					_tmpDescription = null;
				} else {
					_tmpDescription = _cursor.getString(_cursorIndexOfDescription);
				}
				final String _tmpName;
				if (_cursor.isNull(_cursorIndexOfName)) {
					_tmpName = null;
				} else {
					_tmpName = _cursor.getString(_cursorIndexOfName);
				}
				final String _tmpRelativeImageUrl;
				if (_cursor.isNull(_cursorIndexOfRelativeImageUrl)) {
					_tmpRelativeImageUrl = null;
				} else {
					_tmpRelativeImageUrl = _cursor.getString(_cursorIndexOfRelativeImageUrl);
				}
				final String _tmpOfferType;
				if (_cursor.isNull(_cursorIndexOfOfferType)) {
					_tmpOfferType = null;
				} else {
					_tmpOfferType = _cursor.getString(_cursorIndexOfOfferType);
				}
				final String _tmpActiveFrom;
				if (_cursor.isNull(_cursorIndexOfActiveFrom)) {
					_tmpActiveFrom = null;
				} else {
					_tmpActiveFrom = _cursor.getString(_cursorIndexOfActiveFrom);
				}
				final String _tmpActiveUntil;
				if (_cursor.isNull(_cursorIndexOfActiveUntil)) {
					_tmpActiveUntil = null;
				} else {
					_tmpActiveUntil = _cursor.getString(_cursorIndexOfActiveUntil);
				}
				final String _tmpUrl;
				if (_cursor.isNull(_cursorIndexOfUrl)) {
					_tmpUrl = null;
				} else {
					_tmpUrl = _cursor.getString(_cursorIndexOfUrl);
				}
				final List<LinkEntity> _tmpVenues;
				final String _tmp;
				if (_cursor.isNull(_cursorIndexOfVenues)) {
					_tmp = null;
				} else {
					_tmp = _cursor.getString(_cursorIndexOfVenues);
				}
				// When the venues column is NULL, null is passed to the converter. The resulting
				// list therefore depends on how linksFromString treats null.
				_tmpVenues = this.converters.linksFromString(_tmp);
				final HashMap<String, String> _tmpCustomFields;
				final String _tmp_1;
				if (_cursor.isNull(_cursorIndexOfCustomFields)) {
					_tmp_1 = null;
				} else {
					_tmp_1 = _cursor.getString(_cursorIndexOfCustomFields);
				}
				_tmpCustomFields = this.converters.hashMapFromString(_tmp_1);
				// Arguments are passed in the same column order used when binding.
				_item = new VenueOfferEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpOfferType,_tmpActiveFrom,_tmpActiveUntil,_tmpUrl,_tmpVenues,_tmpCustomFields);
				_result.add(_item);
			}
			return _result;
		} finally {
			// The cursor is closed and the query released even if a converter or the constructor
			// throws partway through a row.
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public List<VenueOfferEntity> getByScopeAndType(final int scopeId, final String offerTypeId) {
		final String _sql = "SELECT * FROM VenueOffer WHERE scopeId = ? AND offerType = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, scopeId);
		_argIndex = 2;
		// A null offerTypeId binds SQL NULL. Because "offerType = NULL" is never true in SQL, a
		// null type returns an empty list, even for rows whose offerType is NULL.
		if (offerTypeId == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, offerTypeId);
		}
		this.database.assertNotSuspendingTransaction();
		// The cursor is read the same way as in getByScopeId. Only the WHERE clause and its two
		// arguments differ.
		final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
			final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
			final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
			final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
			final int _cursorIndexOfOfferType = CursorUtil.getColumnIndexOrThrow(_cursor, "offerType");
			final int _cursorIndexOfActiveFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "activeFrom");
			final int _cursorIndexOfActiveUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "activeUntil");
			final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
			final int _cursorIndexOfVenues = CursorUtil.getColumnIndexOrThrow(_cursor, "venues");
			final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
			final List<VenueOfferEntity> _result = new ArrayList<VenueOfferEntity>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final VenueOfferEntity _item;
				final int _tmpId;
				_tmpId = _cursor.getInt(_cursorIndexOfId);
				final String _tmpModifiedAt;
				if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
					_tmpModifiedAt = null;
				} else {
					_tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
				}
				final int _tmpScopeId;
				_tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
				final String _tmpDescription;
				if (_cursor.isNull(_cursorIndexOfDescription)) {
					_tmpDescription = null;
				} else {
					_tmpDescription = _cursor.getString(_cursorIndexOfDescription);
				}
				final String _tmpName;
				if (_cursor.isNull(_cursorIndexOfName)) {
					_tmpName = null;
				} else {
					_tmpName = _cursor.getString(_cursorIndexOfName);
				}
				final String _tmpRelativeImageUrl;
				if (_cursor.isNull(_cursorIndexOfRelativeImageUrl)) {
					_tmpRelativeImageUrl = null;
				} else {
					_tmpRelativeImageUrl = _cursor.getString(_cursorIndexOfRelativeImageUrl);
				}
				final String _tmpOfferType;
				if (_cursor.isNull(_cursorIndexOfOfferType)) {
					_tmpOfferType = null;
				} else {
					_tmpOfferType = _cursor.getString(_cursorIndexOfOfferType);
				}
				final String _tmpActiveFrom;
				if (_cursor.isNull(_cursorIndexOfActiveFrom)) {
					_tmpActiveFrom = null;
				} else {
					_tmpActiveFrom = _cursor.getString(_cursorIndexOfActiveFrom);
				}
				final String _tmpActiveUntil;
				if (_cursor.isNull(_cursorIndexOfActiveUntil)) {
					_tmpActiveUntil = null;
				} else {
					_tmpActiveUntil = _cursor.getString(_cursorIndexOfActiveUntil);
				}
				final String _tmpUrl;
				if (_cursor.isNull(_cursorIndexOfUrl)) {
					_tmpUrl = null;
				} else {
					_tmpUrl = _cursor.getString(_cursorIndexOfUrl);
				}
				final List<LinkEntity> _tmpVenues;
				final String _tmp;
				if (_cursor.isNull(_cursorIndexOfVenues)) {
					_tmp = null;
				} else {
					_tmp = _cursor.getString(_cursorIndexOfVenues);
				}
				_tmpVenues = this.converters.linksFromString(_tmp);
				final HashMap<String, String> _tmpCustomFields;
				final String _tmp_1;
				if (_cursor.isNull(_cursorIndexOfCustomFields)) {
					_tmp_1 = null;
				} else {
					_tmp_1 = _cursor.getString(_cursorIndexOfCustomFields);
				}
				_tmpCustomFields = this.converters.hashMapFromString(_tmp_1);
				_item = new VenueOfferEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpOfferType,_tmpActiveFrom,_tmpActiveUntil,_tmpUrl,_tmpVenues,_tmpCustomFields);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public VenueOfferEntity getById(final int id) {
		final String _sql = "SELECT * FROM VenueOffer WHERE id = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, id);
		this.database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
			final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
			final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
			final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
			final int _cursorIndexOfOfferType = CursorUtil.getColumnIndexOrThrow(_cursor, "offerType");
			final int _cursorIndexOfActiveFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "activeFrom");
			final int _cursorIndexOfActiveUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "activeUntil");
			final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
			final int _cursorIndexOfVenues = CursorUtil.getColumnIndexOrThrow(_cursor, "venues");
			final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
			final VenueOfferEntity _result;
			// Only the first row is read. Any further rows with the same id would be ignored.
			if (_cursor.moveToFirst()) {
				final int _tmpId;
				_tmpId = _cursor.getInt(_cursorIndexOfId);
				final String _tmpModifiedAt;
				if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
					_tmpModifiedAt = null;
				} else {
					_tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
				}
				final int _tmpScopeId;
				_tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
				final String _tmpDescription;
				if (_cursor.isNull(_cursorIndexOfDescription)) {
					_tmpDescription = null;
				} else {
					_tmpDescription = _cursor.getString(_cursorIndexOfDescription);
				}
				final String _tmpName;
				if (_cursor.isNull(_cursorIndexOfName)) {
					_tmpName = null;
				} else {
					_tmpName = _cursor.getString(_cursorIndexOfName);
				}
				final String _tmpRelativeImageUrl;
				if (_cursor.isNull(_cursorIndexOfRelativeImageUrl)) {
					_tmpRelativeImageUrl = null;
				} else {
					_tmpRelativeImageUrl = _cursor.getString(_cursorIndexOfRelativeImageUrl);
				}
				final String _tmpOfferType;
				if (_cursor.isNull(_cursorIndexOfOfferType)) {
					_tmpOfferType = null;
				} else {
					_tmpOfferType = _cursor.getString(_cursorIndexOfOfferType);
				}
				final String _tmpActiveFrom;
				if (_cursor.isNull(_cursorIndexOfActiveFrom)) {
					_tmpActiveFrom = null;
				} else {
					_tmpActiveFrom = _cursor.getString(_cursorIndexOfActiveFrom);
				}
				final String _tmpActiveUntil;
				if (_cursor.isNull(_cursorIndexOfActiveUntil)) {
					_tmpActiveUntil = null;
				} else {
					_tmpActiveUntil = _cursor.getString(_cursorIndexOfActiveUntil);
				}
				final String _tmpUrl;
				if (_cursor.isNull(_cursorIndexOfUrl)) {
					_tmpUrl = null;
				} else {
					_tmpUrl = _cursor.getString(_cursorIndexOfUrl);
				}
				final List<LinkEntity> _tmpVenues;
				final String _tmp;
				if (_cursor.isNull(_cursorIndexOfVenues)) {
					_tmp = null;
				} else {
					_tmp = _cursor.getString(_cursorIndexOfVenues);
				}
				_tmpVenues = this.converters.linksFromString(_tmp);
				final HashMap<String, String> _tmpCustomFields;
				final String _tmp_1;
				if (_cursor.isNull(_cursorIndexOfCustomFields)) {
					_tmp_1 = null;
				} else {
					_tmp_1 = _cursor.getString(_cursorIndexOfCustomFields);
				}
				_tmpCustomFields = this.converters.hashMapFromString(_tmp_1);
				_result = new VenueOfferEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpOfferType,_tmpActiveFrom,_tmpActiveUntil,_tmpUrl,_tmpVenues,_tmpCustomFields);
			} else {
				// Reached when the cursor is empty, which is the no-match case.
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void deleteByScopeId(final int scopeId) {
		this.database.assertNotSuspendingTransaction();
		// The statement is acquired and bound before the transaction begins, and released only
		// after endTransaction, so it is never handed back while in use.
		final SupportSQLiteStatement _stmt = this.deleteByScopeIdStatement.acquire();
		int _argIndex = 1;
		_stmt.bindLong(_argIndex, scopeId);
		this.database.beginTransaction();
		try {
			// If this throws, setTransactionSuccessful is skipped and the delete is rolled back.
			_stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			// Returns the compiled statement so the next call can reuse it.
			this.deleteByScopeIdStatement.release(_stmt);
		}
	}

	@Override
	public void deleteAll() {
		this.database.assertNotSuspendingTransaction();
		final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
		this.database.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			// Released after endTransaction, the same order deleteByScopeId uses.
			this.deleteAllStatement.release(_stmt);
		}
	}

	// Single insert of EntityDao, through the abort adapter, so an existing id is not replaced.
	@Override
	public long insert(final VenueOfferEntity entity) {
		// The same blocking-call check as the other write methods.
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();
		try {
			// Returns the new row id. On a conflicting id the abort adapter throws, the
			// transaction is not marked successful, and the exception leaves this method with no
			// value returned.
			final long _result = this.insertionAdapter.insertAndReturnId(entity);
			this.database.setTransactionSuccessful();
			return _result;
		} finally {
			// Commits when the insert succeeded and rolls back otherwise.
			this.database.endTransaction();
		}
	}
}
