/*
 * Stores and loads venue rows in a single SQLite table through an Android Room database. Each
 * entity field maps to one column, and the three collection fields are turned into strings by a
 * Converters instance on write and parsed back on read. Writes go through adapters and shared
 * statements that are built once in the constructor and reused on every call. Each write opens its
 * own transaction and commits only after the statement succeeds. Reads bind their arguments to a
 * pooled query, map every cursor row into a new VenueEntity, and always close the cursor and
 * release the query.
 */
package valvofen;

import dao.VenueDao;

import android.database.Cursor;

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
import com.brinovo.android.backspin.data.entities.VenueEntity;
import com.brinovo.android.backspin.data.entities.VenueLocationEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no mutable state of its own beyond the database handle and the prepared adapters, so every
 * method works only through the database passed to the constructor.
 */
public final class VenueDaoImpl implements VenueDao {
  /**
   * The one database every method uses: each read and write first runs its suspending-transaction
   * check here, and each write opens and ends its transaction here.
   */
  private final RoomDatabase database;

  /**
   * The single converter instance shared by all three bind methods and all four readers, so a
   * value written by fromVenueLocations, fromLinks or fromHashMap is read back by the matching
   * FromString method on this same instance.
   */
  private final Converters converters = new Converters();

  /**
   * Used by insertAll. INSERT OR REPLACE means a row that clashes on a key is removed and the new
   * entity written in its place.
   */
  private final EntityInsertionAdapter<VenueEntity> insertAdapter;

  /**
   * Used by insert. With INSERT OR ABORT, a row that clashes on a key makes the statement throw
   * instead of replacing the existing row, and the caller's transaction then ends without being
   * marked successful.
   */
  private final EntityInsertionAdapter<VenueEntity> insertOrAbortAdapter;

  /**
   * Matches rows on the id column alone, so any other field of the entity passed in has no effect
   * on which row is removed.
   */
  private final EntityDeletionOrUpdateAdapter<VenueEntity> deleteAdapter;

  /**
   * Rewrites every column of the row whose id equals the entity's id; with OR ABORT, a constraint
   * clash throws rather than replacing another row.
   */
  private final EntityDeletionOrUpdateAdapter<VenueEntity> updateAdapter;

  /**
   * Built once and reused for each call, so the SQL text is not rebuilt per delete; each use must
   * pair acquire with release.
   */
  private final SharedSQLiteStatement deleteByScopeStatement;

  /**
   * Like deleteByScopeStatement but with no placeholder, so nothing needs binding before it runs.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * Builds every adapter and shared statement against the same database, and each one supplies its
   * SQL through createQuery when it is run. All three full-row bind methods must bind the columns
   * in the same order their SQL lists them.
   */
  public VenueDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertAdapter = new EntityInsertionAdapter<VenueEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder n takes the column in position n of this list, and bind fills indexes 1 to
        // 13 in exactly that order, so adding or moving a column means changing both the SQL and
        // every bind call.
        return "INSERT OR REPLACE INTO `Venue` (`id`,`identity`,`scopeId`,`modifiedAt`,`description`,`name`,`relativeImageUrl`,`relativeLogoUrl`,`venueType`,`url`,`venueLocations`,`categories`,`customFields`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueEntity value) {
        // id and scopeId are primitive ints and can never be null, so unlike the String fields
        // they are bound without a null check, widened to long.
        stmt.bindLong(1, value.id);
        // Each nullable String column follows the same rule: a Java null becomes SQL NULL, and the
        // readers turn that NULL back into null.
        if (value.identity == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.identity);
        }
        stmt.bindLong(3, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.modifiedAt);
        }
        if (value.description == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.description);
        }
        if (value.name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.name);
        }
        if (value.relativeImageUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.relativeImageUrl);
        }
        if (value.relativeLogoUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.relativeLogoUrl);
        }
        if (value.venueType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.venueType);
        }
        if (value.url == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.url);
        }
        // A converter may return null, for example when the list itself is null; that is stored as
        // SQL NULL, and on read the NULL is passed back into venueLocationsFromString as null.
        final String _tmp = converters.fromVenueLocations(value.venueLocations);
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp);
        }
        // The categories list is stored as one string in a single column, so a query cannot filter
        // on individual categories.
        final String _tmp_1 = converters.fromLinks(value.categories);
        if (_tmp_1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_1);
        }
        // The customFields map is likewise flattened into one string in column 13 and rebuilt by
        // hashMapFromString when read.
        final String _tmp_2 = converters.fromHashMap(value.customFields);
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
      }
    };
    // Binds the same 13 values in the same order as insertAdapter; only the conflict clause in its
    // SQL differs.
    this.insertOrAbortAdapter = new EntityInsertionAdapter<VenueEntity>(__db) {
      @Override
      public String createQuery() {
        // Same column list and placeholder order as the replace variant, so the two bind methods
        // must stay in step with each other.
        return "INSERT OR ABORT INTO `Venue` (`id`,`identity`,`scopeId`,`modifiedAt`,`description`,`name`,`relativeImageUrl`,`relativeLogoUrl`,`venueType`,`url`,`venueLocations`,`categories`,`customFields`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueEntity value) {
        stmt.bindLong(1, value.id);
        if (value.identity == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.identity);
        }
        stmt.bindLong(3, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.modifiedAt);
        }
        if (value.description == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.description);
        }
        if (value.name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.name);
        }
        if (value.relativeImageUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.relativeImageUrl);
        }
        if (value.relativeLogoUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.relativeLogoUrl);
        }
        if (value.venueType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.venueType);
        }
        if (value.url == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.url);
        }
        final String _tmp = converters.fromVenueLocations(value.venueLocations);
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp);
        }
        final String _tmp_1 = converters.fromLinks(value.categories);
        if (_tmp_1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_1);
        }
        final String _tmp_2 = converters.fromHashMap(value.customFields);
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
      }
    };
    // Used with an entity whose id picks the row; a missing id simply deletes zero rows.
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<VenueEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Venue` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<VenueEntity>(__db) {
      @Override
      public String createQuery() {
        // The SET list includes id itself, and the last placeholder is the WHERE key, so
        // parameters 1 to 13 are the new values and parameter 14 picks the row.
        return "UPDATE OR ABORT `Venue` SET `id` = ?,`identity` = ?,`scopeId` = ?,`modifiedAt` = ?,`description` = ?,`name` = ?,`relativeImageUrl` = ?,`relativeLogoUrl` = ?,`venueType` = ?,`url` = ?,`venueLocations` = ?,`categories` = ?,`customFields` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueEntity value) {
        // Index 1 sets the id column; because index 14 binds the same value, the row keeps its
        // key, for example entity id 7 gives SET id = 7 ... WHERE id = 7.
        stmt.bindLong(1, value.id);
        if (value.identity == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.identity);
        }
        stmt.bindLong(3, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.modifiedAt);
        }
        if (value.description == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.description);
        }
        if (value.name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.name);
        }
        if (value.relativeImageUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.relativeImageUrl);
        }
        if (value.relativeLogoUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.relativeLogoUrl);
        }
        if (value.venueType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.venueType);
        }
        if (value.url == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.url);
        }
        final String _tmp = converters.fromVenueLocations(value.venueLocations);
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp);
        }
        final String _tmp_1 = converters.fromLinks(value.categories);
        if (_tmp_1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_1);
        }
        final String _tmp_2 = converters.fromHashMap(value.customFields);
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
        // The fourteenth placeholder belongs to the WHERE clause and picks which existing row gets
        // the thirteen new values.
        stmt.bindLong(14, value.id);
      }
    };
    this.deleteByScopeStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is bound by deleteByScopeId(int) before each run.
        final String _query = "DELETE FROM Venue WHERE scopeId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so running it removes every venue row whatever its scope.
        final String _query = "DELETE FROM Venue";
        return _query;
      }
    };
  }

  /**
   * Reports no converter classes that must be supplied from outside; the only converter this class
   * uses is the Converters instance it creates itself.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public VenueEntity getById(final int id) {
    // Selects all columns, so reading the row depends on the column names resolved below, not on
    // their order.
    final String _sql = "SELECT * FROM Venue WHERE id = ?";
    // Takes a pooled query with room for one argument; the finally block releases it back to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Throws before any database work when called from inside a suspending transaction, so this
    // blocking method cannot run in that context.
    database.assertNotSuspendingTransaction();
    // Runs the query on the calling thread, without copying the cursor and without a cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read; a missing column throws
      // here instead of giving wrong values later.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
      final int _cursorIndexOfRelativeLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeLogoUrl");
      final int _cursorIndexOfVenueType = CursorUtil.getColumnIndexOrThrow(_cursor, "venueType");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfVenueLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "venueLocations");
      final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
      final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
      final VenueEntity _result;
      // Only the first row is read. An empty result skips straight to the else branch and returns
      // null.
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        // The id is bound as a long but read back as an int, to match the entity's int field.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpIdentity;
        // isNull is checked before getString so that an SQL NULL comes back as a Java null instead
        // of relying on what getString returns for NULL.
        if (_cursor.isNull(_cursorIndexOfIdentity)) {
          _tmpIdentity = null;
        } else {
          _tmpIdentity = _cursor.getString(_cursorIndexOfIdentity);
        }
        final int _tmpScopeId;
        _tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
        final String _tmpModifiedAt;
        if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
          _tmpModifiedAt = null;
        } else {
          _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
        }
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
        final String _tmpRelativeLogoUrl;
        if (_cursor.isNull(_cursorIndexOfRelativeLogoUrl)) {
          _tmpRelativeLogoUrl = null;
        } else {
          _tmpRelativeLogoUrl = _cursor.getString(_cursorIndexOfRelativeLogoUrl);
        }
        final String _tmpVenueType;
        if (_cursor.isNull(_cursorIndexOfVenueType)) {
          _tmpVenueType = null;
        } else {
          _tmpVenueType = _cursor.getString(_cursorIndexOfVenueType);
        }
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        // Each serialized column is read as a raw string, possibly null, and only then parsed by
        // the converter, so a stored NULL reaches the converter as null.
        final List<VenueLocationEntity> _tmpVenueLocations;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfVenueLocations)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfVenueLocations);
        }
        _tmpVenueLocations = converters.venueLocationsFromString(_tmp);
        final List<LinkEntity> _tmpCategories;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCategories)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCategories);
        }
        _tmpCategories = converters.linksFromString(_tmp_1);
        final HashMap<String, String> _tmpCustomFields;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCustomFields)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCustomFields);
        }
        _tmpCustomFields = converters.hashMapFromString(_tmp_2);
        // The constructor arguments follow the same field order as the column list, so they must
        // be kept in step if a field is added.
        _result = new VenueEntity(_tmpId,_tmpIdentity,_tmpScopeId,_tmpModifiedAt,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpRelativeLogoUrl,_tmpVenueType,_tmpUrl,_tmpVenueLocations,_tmpCategories,_tmpCustomFields);
      } else {
        // Not finding a row is not an error: callers get null and must check for it.
        _result = null;
      }
      // The result is returned from inside the try, but the finally block still runs first, so the
      // cursor is closed before the caller receives the entity.
      return _result;
    } finally {
      // The cursor is closed before the query is released back to the pool, and neither may be
      // used after this block.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByScopeId(final int scopeId) {
    // The check runs before acquire, so a call from a suspending transaction throws without taking
    // the shared statement.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByScopeStatement.acquire();
    int _argIndex = 1;
    // The scope id is bound on each call because the shared statement keeps no value between uses.
    _stmt.bindLong(_argIndex, scopeId);
    // The delete runs in its own transaction: if executeUpdateDelete throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the delete back.
    database.beginTransaction();
    try {
      // The count of deleted rows is not used; deleting a scope with no rows is simply a no-op.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      // The transaction is ended before the statement is released, and both run even when the
      // delete throws.
      database.endTransaction();
      deleteByScopeStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    // No argument is bound, since the statement has no placeholder.
    database.beginTransaction();
    try {
      // Removes all rows in a single statement, and they are removed together, because the
      // surrounding transaction is committed only after it succeeds.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public long[] insertAll(final List<VenueEntity> venues) {
    database.assertNotSuspendingTransaction();
    // All entities go in under one transaction: if any insert throws, none of the list is kept,
    // because the success flag is never set.
    database.beginTransaction();
    try {
      // Returns one row id per entity, in list order. For example, three venues give an array of
      // length three, and an empty list gives an empty array. With REPLACE, an entity whose key
      // already exists removes the old row and takes its place.
      long[] _result = insertAdapter.insertAndReturnIdsArray(venues);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<VenueEntity> getByScopeId(final int scopeId) {
    // Returns every venue with this scope id, in no order fixed by the query, since there is no
    // ORDER BY.
    final String _sql = "SELECT * FROM Venue WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
      final int _cursorIndexOfRelativeLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeLogoUrl");
      final int _cursorIndexOfVenueType = CursorUtil.getColumnIndexOrThrow(_cursor, "venueType");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfVenueLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "venueLocations");
      final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
      final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
      // The cursor's row count is used only as the list's starting capacity; no matches give an
      // empty list, never null.
      final List<VenueEntity> _result = new ArrayList<VenueEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext reads the first row on its first
      // call and ends the loop after the last.
      while (_cursor.moveToNext()) {
        final VenueEntity _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpIdentity;
        if (_cursor.isNull(_cursorIndexOfIdentity)) {
          _tmpIdentity = null;
        } else {
          _tmpIdentity = _cursor.getString(_cursorIndexOfIdentity);
        }
        final int _tmpScopeId;
        _tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
        final String _tmpModifiedAt;
        if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
          _tmpModifiedAt = null;
        } else {
          _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
        }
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
        final String _tmpRelativeLogoUrl;
        if (_cursor.isNull(_cursorIndexOfRelativeLogoUrl)) {
          _tmpRelativeLogoUrl = null;
        } else {
          _tmpRelativeLogoUrl = _cursor.getString(_cursorIndexOfRelativeLogoUrl);
        }
        final String _tmpVenueType;
        if (_cursor.isNull(_cursorIndexOfVenueType)) {
          _tmpVenueType = null;
        } else {
          _tmpVenueType = _cursor.getString(_cursorIndexOfVenueType);
        }
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final List<VenueLocationEntity> _tmpVenueLocations;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfVenueLocations)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfVenueLocations);
        }
        _tmpVenueLocations = converters.venueLocationsFromString(_tmp);
        final List<LinkEntity> _tmpCategories;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCategories)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCategories);
        }
        _tmpCategories = converters.linksFromString(_tmp_1);
        final HashMap<String, String> _tmpCustomFields;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCustomFields)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCustomFields);
        }
        _tmpCustomFields = converters.hashMapFromString(_tmp_2);
        // Each row becomes a separate entity with its own converted lists and map, so changing one
        // item does not change another.
        _item = new VenueEntity(_tmpId,_tmpIdentity,_tmpScopeId,_tmpModifiedAt,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpRelativeLogoUrl,_tmpVenueType,_tmpUrl,_tmpVenueLocations,_tmpCategories,_tmpCustomFields);
        _result.add(_item);
      }
      // Returned from inside the try; the finally block closes the cursor and releases the query
      // before the caller receives the list.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VenueEntity> getByScopeAndType(final int scopeId, final String venueType) {
    // Both conditions must match: a venue in the right scope but with a different type is left
    // out.
    final String _sql = "SELECT * FROM Venue WHERE scopeId = ? AND venueType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    _argIndex = 2;
    // A null type is bound as SQL NULL, and venueType = NULL is never true in SQL, so passing null
    // returns an empty list, not the venues whose type is NULL.
    if (venueType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, venueType);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
      final int _cursorIndexOfRelativeLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeLogoUrl");
      final int _cursorIndexOfVenueType = CursorUtil.getColumnIndexOrThrow(_cursor, "venueType");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfVenueLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "venueLocations");
      final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
      final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
      // Starting capacity only, as in getByScopeId; with no matches the list is empty.
      final List<VenueEntity> _result = new ArrayList<VenueEntity>(_cursor.getCount());
      // Row mapping is the same as in getByScopeId, field by field, so a column change must be
      // made in all four readers.
      while (_cursor.moveToNext()) {
        final VenueEntity _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpIdentity;
        if (_cursor.isNull(_cursorIndexOfIdentity)) {
          _tmpIdentity = null;
        } else {
          _tmpIdentity = _cursor.getString(_cursorIndexOfIdentity);
        }
        final int _tmpScopeId;
        _tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
        final String _tmpModifiedAt;
        if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
          _tmpModifiedAt = null;
        } else {
          _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
        }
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
        final String _tmpRelativeLogoUrl;
        if (_cursor.isNull(_cursorIndexOfRelativeLogoUrl)) {
          _tmpRelativeLogoUrl = null;
        } else {
          _tmpRelativeLogoUrl = _cursor.getString(_cursorIndexOfRelativeLogoUrl);
        }
        final String _tmpVenueType;
        if (_cursor.isNull(_cursorIndexOfVenueType)) {
          _tmpVenueType = null;
        } else {
          _tmpVenueType = _cursor.getString(_cursorIndexOfVenueType);
        }
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final List<VenueLocationEntity> _tmpVenueLocations;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfVenueLocations)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfVenueLocations);
        }
        _tmpVenueLocations = converters.venueLocationsFromString(_tmp);
        final List<LinkEntity> _tmpCategories;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCategories)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCategories);
        }
        _tmpCategories = converters.linksFromString(_tmp_1);
        final HashMap<String, String> _tmpCustomFields;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCustomFields)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCustomFields);
        }
        _tmpCustomFields = converters.hashMapFromString(_tmp_2);
        // The type read back from the row always equals the venueType argument, since only
        // matching rows are returned.
        _item = new VenueEntity(_tmpId,_tmpIdentity,_tmpScopeId,_tmpModifiedAt,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpRelativeLogoUrl,_tmpVenueType,_tmpUrl,_tmpVenueLocations,_tmpCategories,_tmpCustomFields);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one venue by identity. Returns null when nothing matches.
   */
  @Override
  public VenueEntity getByRef(final String identity) {
    // There is no ORDER BY, so if several rows share an identity, which one becomes the first row
    // is not fixed by the query.
    final String _sql = "SELECT * FROM Venue WHERE identity = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null identity is bound as SQL NULL, and identity = NULL matches no row in SQL, so a null
    // argument always yields null, even when rows with a NULL identity exist.
    if (identity == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, identity);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
      final int _cursorIndexOfRelativeLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeLogoUrl");
      final int _cursorIndexOfVenueType = CursorUtil.getColumnIndexOrThrow(_cursor, "venueType");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfVenueLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "venueLocations");
      final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "categories");
      final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
      final VenueEntity _result;
      // Only the first matching row is mapped; any others are ignored.
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpIdentity;
        if (_cursor.isNull(_cursorIndexOfIdentity)) {
          _tmpIdentity = null;
        } else {
          _tmpIdentity = _cursor.getString(_cursorIndexOfIdentity);
        }
        final int _tmpScopeId;
        _tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
        final String _tmpModifiedAt;
        if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
          _tmpModifiedAt = null;
        } else {
          _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
        }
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
        final String _tmpRelativeLogoUrl;
        if (_cursor.isNull(_cursorIndexOfRelativeLogoUrl)) {
          _tmpRelativeLogoUrl = null;
        } else {
          _tmpRelativeLogoUrl = _cursor.getString(_cursorIndexOfRelativeLogoUrl);
        }
        final String _tmpVenueType;
        if (_cursor.isNull(_cursorIndexOfVenueType)) {
          _tmpVenueType = null;
        } else {
          _tmpVenueType = _cursor.getString(_cursorIndexOfVenueType);
        }
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final List<VenueLocationEntity> _tmpVenueLocations;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfVenueLocations)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfVenueLocations);
        }
        _tmpVenueLocations = converters.venueLocationsFromString(_tmp);
        final List<LinkEntity> _tmpCategories;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCategories)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfCategories);
        }
        _tmpCategories = converters.linksFromString(_tmp_1);
        final HashMap<String, String> _tmpCustomFields;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCustomFields)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCustomFields);
        }
        _tmpCustomFields = converters.hashMapFromString(_tmp_2);
        _result = new VenueEntity(_tmpId,_tmpIdentity,_tmpScopeId,_tmpModifiedAt,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpRelativeLogoUrl,_tmpVenueType,_tmpUrl,_tmpVenueLocations,_tmpCategories,_tmpCustomFields);
      } else {
        // Same as getById: an empty cursor gives null rather than an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Single insert of EntityDao, through the abort adapter, so a key clash fails the insert.
  @Override
  public long insert(final VenueEntity entity) {
    // Like insertAll this wraps the work in its own transaction, but for a single entity and using
    // the abort adapter.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // On success this returns the new row's id. A key clash throws from here, so
      // setTransactionSuccessful is skipped and the transaction ends without the row.
      final long _result = insertOrAbortAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      // Always ends the transaction, committing it only if setTransactionSuccessful was reached.
      database.endTransaction();
    }
  }
}
