/*
 * Maps VenueCategoryEntity objects to rows of the VenueCategory SQLite table through Room, and
 * back. The constructor builds one adapter or shared statement per write: each adapter pairs an
 * SQL string with a bind method that fills the ? placeholders from an entity's fields in column
 * order, turning the venues list into one string through Converters. Write methods wrap their
 * statement in a transaction and commit only when it finishes without throwing. Read methods run a
 * SELECT, find columns by name and rebuild entities, using the same Converters instance to turn
 * the stored venues string back into a list.
 */
package valvofen;

import dao.VenueCategoryDao;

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
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VenueCategoryDao_Impl implements VenueCategoryDao {
  /**
   * Every adapter and shared statement is bound to this database; the methods below open and close
   * transactions on it and run their queries through it.
   */
  private final RoomDatabase database;

  /**
   * One Converters instance serves every bind and every read, so venues is written with fromLinks
   * and read back with linksFromString.
   */
  private final Converters converters = new Converters();

  /**
   * Used by insertAll; INSERT OR REPLACE removes any row that conflicts on a unique constraint
   * before inserting, so saving a category again overwrites it.
   */
  private final EntityInsertionAdapter<VenueCategoryEntity> insertOrReplaceAdapter;

  /**
   * Used by insert; INSERT OR ABORT makes a conflicting row fail the statement instead of
   * replacing the stored one.
   */
  private final EntityInsertionAdapter<VenueCategoryEntity> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<VenueCategoryEntity> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<VenueCategoryEntity> updateAdapter;

  /**
   * Shared statements are compiled once and handed out by acquire; every caller must release them
   * afterwards so the next caller can reuse them.
   */
  private final SharedSQLiteStatement deleteByScopeIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public VenueCategoryDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertOrReplaceAdapter = new EntityInsertionAdapter<VenueCategoryEntity>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `VenueCategory` (`id`,`scopeId`,`modifiedAt`,`description`,`name`,`relativeImageUrl`,`relativeLogoUrl`,`venues`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueCategoryEntity value) {
        // Indexes 1 to 8 follow the column list in createQuery; changing the order on one side
        // only would store values in the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        // Nullable string fields get bindNull instead of bindString, which does not accept null; a
        // null name, for example, is stored as NULL at index 5 and comes back as null from the
        // readers.
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        if (value.relativeImageUrl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.relativeImageUrl);
        }
        if (value.relativeLogoUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.relativeLogoUrl);
        }
        final String _tmp;
        // The venues list is kept in one text column: whatever string fromLinks returns is bound,
        // and a null result stores NULL.
        _tmp = converters.fromLinks(value.venues);
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
      }
    };
    this.insertAdapter = new EntityInsertionAdapter<VenueCategoryEntity>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `VenueCategory` (`id`,`scopeId`,`modifiedAt`,`description`,`name`,`relativeImageUrl`,`relativeLogoUrl`,`venues`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueCategoryEntity value) {
        // Binds exactly as the replacing adapter does; only the conflict clause in the SQL
        // differs.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        if (value.relativeImageUrl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.relativeImageUrl);
        }
        if (value.relativeLogoUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.relativeLogoUrl);
        }
        final String _tmp;
        _tmp = converters.fromLinks(value.venues);
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<VenueCategoryEntity>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `VenueCategory` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueCategoryEntity value) {
        // Only the id is bound, so the delete matches rows by id alone and ignores every other
        // field of the entity.
        stmt.bindLong(1, value.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<VenueCategoryEntity>(database) {
      @Override
      public String createQuery() {
        // The first eight placeholders set columns and the ninth selects the row, so the statement
        // takes nine parameters.
        return "UPDATE OR ABORT `VenueCategory` SET `id` = ?,`scopeId` = ?,`modifiedAt` = ?,`description` = ?,`name` = ?,`relativeImageUrl` = ?,`relativeLogoUrl` = ?,`venues` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueCategoryEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        if (value.relativeImageUrl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.relativeImageUrl);
        }
        if (value.relativeLogoUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.relativeLogoUrl);
        }
        final String _tmp;
        _tmp = converters.fromLinks(value.venues);
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        // The id is bound twice: with id 7, position 1 sets id to 7 and position 9 matches WHERE
        // id = 7, so the row keeps its id.
        stmt.bindLong(9, value.id);
      }
    };
    this.deleteByScopeIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM VenueCategory WHERE scopeId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of the table is removed.
        final String _query = "DELETE FROM VenueCategory";
        return _query;
      }
    };
  }

  // Inserts or replaces the given categories and returns their row ids.
  @Override
  public long[] insertAll(List<VenueCategoryEntity> entities) {
    // Checks that the call is not inside a suspending transaction before this blocking work
    // starts.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns an array of the same length as the list, one row id per entity in list order; two
      // entities give two ids.
      long[] _result = insertOrReplaceAdapter.insertAndReturnIdsArray(entities);
      // Without this mark endTransaction rolls back the whole batch, so a failure part way through
      // leaves the table unchanged.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on success and on exception, closing the transaction opened above.
      database.endTransaction();
    }
  }

  // Deletes all categories of the given scope.
  @Override
  public void deleteByScopeId(int scopeId) {
    database.assertNotSuspendingTransaction();
    // The parameter is bound before the transaction begins; only executeUpdateDelete changes the
    // table.
    final SupportSQLiteStatement _stmt = deleteByScopeIdStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, scopeId);
    database.beginTransaction();
    try {
      // Removes every row whose scopeId matches; when none match, nothing changes and nothing is
      // thrown.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Released after the transaction ends and inside finally, so the shared statement goes back
      // for reuse even when the delete throws.
      deleteByScopeIdStatement.release(_stmt);
    }
  }

  // Deletes every category.
  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Same order as in deleteByScopeId: end the transaction first, then hand the statement back.
      deleteAllStatement.release(_stmt);
    }
  }

  // Returns the category with the given id, or null if there is none.
  @Override
  public VenueCategoryEntity getById(int id) {
    final String _sql = "SELECT * FROM VenueCategory WHERE id = ?";
    // Borrows a pooled query with room for one argument; release in the finally block gives it
    // back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    database.assertNotSuspendingTransaction();
    // Runs on the calling thread; false means the cursor is not copied into memory first, and null
    // means no cancellation signal.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are found by name, so the column order of SELECT * does not matter; a missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
      final int _cursorIndexOfRelativeLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeLogoUrl");
      final int _cursorIndexOfVenues = CursorUtil.getColumnIndexOrThrow(_cursor, "venues");
      final VenueCategoryEntity _result;
      // Only the first row is read; when the query matches nothing, the method returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        // Ids are read with getInt although the adapters bind them with bindLong, so stored values
        // are expected to fit in an int.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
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
        final List<LinkEntity> _tmpVenues;
        final String _tmp;
        // A NULL venues cell passes null to linksFromString, and its result becomes the entity's
        // list.
        if (_cursor.isNull(_cursorIndexOfVenues)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfVenues);
        }
        _tmpVenues = converters.linksFromString(_tmp);
        _result = new VenueCategoryEntity(_tmpId,_tmpScopeId,_tmpModifiedAt,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpRelativeLogoUrl,_tmpVenues);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both steps run even when reading throws, so the cursor is closed and the pooled query
      // returned on every path.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all categories of the given scope.
  @Override
  public List<VenueCategoryEntity> getByScopeId(int scopeId) {
    final String _sql = "SELECT * FROM VenueCategory WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
      final int _cursorIndexOfRelativeLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeLogoUrl");
      final int _cursorIndexOfVenues = CursorUtil.getColumnIndexOrThrow(_cursor, "venues");
      // getCount sizes the list up front; when no rows match, the method returns an empty list,
      // not null.
      final List<VenueCategoryEntity> _result = new ArrayList<VenueCategoryEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every matching row exactly
      // once.
      while(_cursor.moveToNext()) {
        final VenueCategoryEntity _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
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
        final List<LinkEntity> _tmpVenues;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfVenues)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfVenues);
        }
        // Decoded the same way as in getById, so both readers rebuild venues identically.
        _tmpVenues = converters.linksFromString(_tmp);
        _item = new VenueCategoryEntity(_tmpId,_tmpScopeId,_tmpModifiedAt,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpRelativeLogoUrl,_tmpVenues);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list, so no converter instances are requested from outside; Converters is
   * created directly in the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Single insert of EntityDao, through the aborting adapter, so an existing id is not overwritten.
  @Override
  public long insert(final VenueCategoryEntity entity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // A conflict makes insertAndReturnId throw, which skips setTransactionSuccessful so
      // endTransaction rolls back; otherwise the new row id is returned.
      final long _result = insertAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }
}
