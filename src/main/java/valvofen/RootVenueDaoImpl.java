/*
 * Stores and loads RootVenueEntity objects in the RootVenue table of a RoomDatabase, eleven
 * columns per row, and keeps the customFields map as one text column through Converters. The
 * constructor prepares the insert, update and delete adapters and two shared delete statements.
 * The public methods run writes inside transactions that commit only when setTransactionSuccessful
 * runs. Reads borrow a pooled RoomSQLiteQuery, copy each cursor row field by field into a new
 * entity, and close the cursor and release the query in finally. insertAll overwrites rows whose
 * id already exists, while insert fails on such a conflict.
 */
package valvofen;

import dao.RootVenueDao;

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
import com.brinovo.android.backspin.data.entities.RootVenueEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class RootVenueDaoImpl implements RootVenueDao {
  private final RoomDatabase database;

  /**
   * Shared by every bind and every read to turn the HashMap<String, String> of custom fields into
   * the customFields text and back.
   */
  private final Converters converters = new Converters();

  private final EntityInsertionAdapter<RootVenueEntity> insertOrReplaceAdapter;

  private final EntityInsertionAdapter<RootVenueEntity> insertOrAbortAdapter;

  private final EntityDeletionOrUpdateAdapter<RootVenueEntity> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<RootVenueEntity> updateAdapter;

  private final SharedSQLiteStatement deleteByScopeStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public RootVenueDaoImpl(RoomDatabase __db) {
    this.database = __db;
    // Used by insertAll; the eleven placeholders follow the column list, so bind positions 1 to 11
    // must keep that order, with id first and customFields last.
    this.insertOrReplaceAdapter = new EntityInsertionAdapter<RootVenueEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `RootVenue` (`id`,`modifiedAt`,`scopeId`,`description`,`name`,`relativeImageUrl`,`relativeLogoUrl`,`venueType`,`url`,`ownScopeId`,`customFields`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RootVenueEntity value) {
        // The integer columns id, scopeId and ownScopeId are bound directly with no null check,
        // while each string column is bound as SQL NULL when its field is null.
        stmt.bindLong(1, value.id);
        if (value.modifiedAt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.modifiedAt);
        }
        stmt.bindLong(3, value.scopeId);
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
        if (value.venueType == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.venueType);
        }
        if (value.url == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.url);
        }
        stmt.bindLong(10, value.ownScopeId);
        // The map is serialized first; if the converter returns null, the column is stored as
        // NULL.
        final String _tmp = converters.fromHashMap(value.customFields);
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp);
        }
      }
    };
    // Binds the same values as the replace adapter, but INSERT OR ABORT makes an existing id raise
    // an error instead of overwriting the row, which the single insert depends on.
    this.insertOrAbortAdapter = new EntityInsertionAdapter<RootVenueEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `RootVenue` (`id`,`modifiedAt`,`scopeId`,`description`,`name`,`relativeImageUrl`,`relativeLogoUrl`,`venueType`,`url`,`ownScopeId`,`customFields`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RootVenueEntity value) {
        stmt.bindLong(1, value.id);
        if (value.modifiedAt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.modifiedAt);
        }
        stmt.bindLong(3, value.scopeId);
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
        if (value.venueType == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.venueType);
        }
        if (value.url == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.url);
        }
        stmt.bindLong(10, value.ownScopeId);
        final String _tmp = converters.fromHashMap(value.customFields);
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp);
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<RootVenueEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `RootVenue` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RootVenueEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<RootVenueEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `RootVenue` SET `id` = ?,`modifiedAt` = ?,`scopeId` = ?,`description` = ?,`name` = ?,`relativeImageUrl` = ?,`relativeLogoUrl` = ?,`venueType` = ?,`url` = ?,`ownScopeId` = ?,`customFields` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RootVenueEntity value) {
        stmt.bindLong(1, value.id);
        if (value.modifiedAt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.modifiedAt);
        }
        stmt.bindLong(3, value.scopeId);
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
        if (value.venueType == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.venueType);
        }
        if (value.url == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.url);
        }
        stmt.bindLong(10, value.ownScopeId);
        final String _tmp = converters.fromHashMap(value.customFields);
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp);
        }
        // WHERE id = ? is the twelfth placeholder, so the id is bound twice: an entity with id 5
        // binds 5 at position 1 and again at 12, changing the row that already has id 5.
        stmt.bindLong(12, value.id);
      }
    };
    // Compiled once and reused across calls; each use acquires it, binds the scope id, and
    // releases it after the transaction ends.
    this.deleteByScopeStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM RootVenue WHERE scopeId = ?";
        return _query;
      }
    };
    // Removes every RootVenue row; it has no placeholders, so acquire is followed directly by
    // execution.
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM RootVenue";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteByScopeId(final int scopeId) {
    // Stops the call before any statement is acquired when it comes from inside a suspending
    // transaction.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByScopeStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, scopeId);
    // The scope id is bound before the transaction opens; an exception from executeUpdateDelete
    // skips setTransactionSuccessful, so endTransaction rolls the delete back.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      // endTransaction runs before release, so the shared statement goes back for reuse only after
      // the delete has been committed or rolled back, on both the success and the failure path.
      database.endTransaction();
      deleteByScopeStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      // Uses the same commit-or-rollback pattern as deleteByScopeId, applied to the whole table.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public long[] insertAll(final List<RootVenueEntity> entities) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // One transaction covers the whole list, so a failure part-way rolls back the rows written
      // before it; the returned array holds one row id per entity, in list order.
      final long[] _result = insertOrReplaceAdapter.insertAndReturnIdsArray(entities);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public RootVenueEntity getByOwnScopeId(final int ownScopeId) {
    final String _sql = "SELECT * FROM RootVenue WHERE ownScopeId = ?";
    // Takes a pooled query with one argument slot; the release in finally hands it back to the
    // pool even when reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownScopeId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up by name because SELECT * does not fix them here; a missing
      // column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeImageUrl");
      final int _cursorIndexOfRelativeLogoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "relativeLogoUrl");
      final int _cursorIndexOfVenueType = CursorUtil.getColumnIndexOrThrow(_cursor, "venueType");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfOwnScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownScopeId");
      final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
      final RootVenueEntity _result;
      // Only the first matching row becomes an entity; if several rows share the ownScopeId the
      // rest are ignored, and when none match the method returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        // id, scopeId and ownScopeId are read with getInt and no null check, unlike the string
        // columns, which become null when the column is NULL.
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
        final int _tmpOwnScopeId;
        _tmpOwnScopeId = _cursor.getInt(_cursorIndexOfOwnScopeId);
        final HashMap<String, String> _tmpCustomFields;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfCustomFields)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfCustomFields);
        }
        // A NULL customFields column reaches the converter as null, so the converter's own
        // handling decides which map the entity holds.
        _tmpCustomFields = converters.hashMapFromString(_tmp);
        // Arguments follow the table's column order; swapping two string arguments would still
        // compile but would put values into the wrong properties.
        _result = new RootVenueEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpRelativeLogoUrl,_tmpVenueType,_tmpUrl,_tmpOwnScopeId,_tmpCustomFields);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RootVenueEntity> getAll() {
    // The columns are named and ordered explicitly, which lets the indices below be fixed numbers
    // instead of lookups by name.
    final String _sql = "SELECT `RootVenue`.`id` AS `id`, `RootVenue`.`modifiedAt` AS `modifiedAt`, `RootVenue`.`scopeId` AS `scopeId`, `RootVenue`.`description` AS `description`, `RootVenue`.`name` AS `name`, `RootVenue`.`relativeImageUrl` AS `relativeImageUrl`, `RootVenue`.`relativeLogoUrl` AS `relativeLogoUrl`, `RootVenue`.`venueType` AS `venueType`, `RootVenue`.`url` AS `url`, `RootVenue`.`ownScopeId` AS `ownScopeId`, `RootVenue`.`customFields` AS `customFields` FROM RootVenue";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // These positions match the SELECT list, from id at 0 through customFields at 10; adding or
      // reordering a column in the query means changing these numbers too.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfModifiedAt = 1;
      final int _cursorIndexOfScopeId = 2;
      final int _cursorIndexOfDescription = 3;
      final int _cursorIndexOfName = 4;
      final int _cursorIndexOfRelativeImageUrl = 5;
      final int _cursorIndexOfRelativeLogoUrl = 6;
      final int _cursorIndexOfVenueType = 7;
      final int _cursorIndexOfUrl = 8;
      final int _cursorIndexOfOwnScopeId = 9;
      final int _cursorIndexOfCustomFields = 10;
      // Sized from the row count to avoid regrowth; an empty table yields an empty list, not null.
      final List<RootVenueEntity> _result = new ArrayList<RootVenueEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RootVenueEntity _item;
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
        final int _tmpOwnScopeId;
        _tmpOwnScopeId = _cursor.getInt(_cursorIndexOfOwnScopeId);
        final HashMap<String, String> _tmpCustomFields;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfCustomFields)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfCustomFields);
        }
        // As in the single-row read, a NULL customFields column is passed to the converter as
        // null.
        _tmpCustomFields = converters.hashMapFromString(_tmp);
        _item = new RootVenueEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpDescription,_tmpName,_tmpRelativeImageUrl,_tmpRelativeLogoUrl,_tmpVenueType,_tmpUrl,_tmpOwnScopeId,_tmpCustomFields);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Single insert of EntityDao, through the abort adapter, so an existing id is not replaced.
  @Override
  public long insert(final RootVenueEntity entity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // On a conflict the exception skips setTransactionSuccessful, so endTransaction rolls back
      // and nothing is written; on success the new row id is returned.
      final long _result = insertOrAbortAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }
}
