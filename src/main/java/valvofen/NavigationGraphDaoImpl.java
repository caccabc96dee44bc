/*
 * Maps NavigationGraph rows to NavigationGraphEntity objects and back over a RoomDatabase, and
 * stores each entity's region list as one text column through Converters. The constructor builds
 * the statement adapters and shared delete statements once. Each public method first checks that
 * it is not inside a suspending transaction. Writes run inside a transaction that commits only if
 * setTransactionSuccessful is reached. Reads borrow a pooled RoomSQLiteQuery, walk the cursor by
 * column index, and close the cursor and release the query in finally. The list insert replaces
 * rows on an id conflict, while the single insert aborts instead.
 */
package valvofen;

import dao.NavigationGraphDao;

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
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity;
import com.brinovo.android.backspin.data.entities.NavigationRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NavigationGraphDaoImpl implements NavigationGraphDao {
  private final RoomDatabase database;

  /**
   * One Converters instance serves every bind and read here, turning List<NavigationRegion> into
   * the regions text and back.
   */
  private final Converters converters = new Converters();

  private final EntityInsertionAdapter<NavigationGraphEntity> insertOrReplaceAdapter;

  private final EntityInsertionAdapter<NavigationGraphEntity> insertOrAbortAdapter;

  private final EntityDeletionOrUpdateAdapter<NavigationGraphEntity> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<NavigationGraphEntity> updateAdapter;

  private final SharedSQLiteStatement deleteByScopeStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public NavigationGraphDaoImpl(RoomDatabase __db) {
    this.database = __db;
    // Used by the list insert: when an id already exists, SQLite deletes the old row and writes
    // the new one, so inserting a graph again overwrites it.
    this.insertOrReplaceAdapter = new EntityInsertionAdapter<NavigationGraphEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `NavigationGraph` (`id`,`scopeId`,`modifiedAt`,`regions`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NavigationGraphEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        // The region list is serialized before binding; a null result from the converter is stored
        // as SQL NULL rather than as text.
        final String _tmp = converters.fromNavigationRegion(value.regions);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
    // Binds the same columns as the replace adapter, but a conflicting id makes the statement
    // fail, which the single insert relies on.
    this.insertOrAbortAdapter = new EntityInsertionAdapter<NavigationGraphEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `NavigationGraph` (`id`,`scopeId`,`modifiedAt`,`regions`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NavigationGraphEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        final String _tmp = converters.fromNavigationRegion(value.regions);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<NavigationGraphEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `NavigationGraph` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NavigationGraphEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<NavigationGraphEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `NavigationGraph` SET `id` = ?,`scopeId` = ?,`modifiedAt` = ?,`regions` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NavigationGraphEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        final String _tmp = converters.fromNavigationRegion(value.regions);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        // The id is both set and matched in the WHERE clause, so it is bound twice: an entity with
        // id 7 binds 7 at position 1 and again at 5, rewriting row 7 in place.
        stmt.bindLong(5, value.id);
      }
    };
    // Shared statements are compiled once and reused; each caller acquires one, binds it, and
    // releases it after its transaction ends.
    this.deleteByScopeStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NavigationGraph WHERE scopeId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NavigationGraph";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteNavigationGraphs(final int scopeId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByScopeStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, scopeId);
    // The scope id is bound before the transaction opens; if executeUpdateDelete throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the delete back.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      // endTransaction runs before release, so the shared statement is handed back only after the
      // delete has been committed or rolled back, on both the success and the failure path.
      database.endTransaction();
      deleteByScopeStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // Has no argument to bind and clears the whole table, following the same commit-or-rollback
    // pattern as deleteNavigationGraphs.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public long[] insertNavigationGraphs(final List<NavigationGraphEntity> graphs) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns one row id per entity, in list order; an empty list gives an empty array and
      // writes nothing.
      final long[] _result = insertOrReplaceAdapter.insertAndReturnIdsArray(graphs);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<NavigationGraphEntity> getNavigationGraphs(final int scopeId) {
    final String _sql = "SELECT * FROM NavigationGraph WHERE scopeId = ?";
    // Takes a pooled query sized for one argument; the release in finally returns it to the pool
    // even when reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Indices are looked up by name because SELECT * fixes no column order here; a missing
      // column throws at this point, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "regions");
      // Capacity comes from the row count so the list does not regrow; no match yields an empty
      // list, not null.
      final List<NavigationGraphEntity> _result = new ArrayList<NavigationGraphEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NavigationGraphEntity _item;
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
        final List<NavigationRegion> _tmpRegions;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfRegions)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfRegions);
        }
        // A NULL regions column reaches the converter as null, so the converter's own handling
        // decides which list the entity gets.
        _tmpRegions = converters.navigationRegionFromString(_tmp);
        _item = new NavigationGraphEntity(_tmpId,_tmpScopeId,_tmpModifiedAt,_tmpRegions);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public NavigationGraphEntity getNavigationGraph(final int graphId) {
    final String _sql = "SELECT * FROM NavigationGraph WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, graphId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "regions");
      final NavigationGraphEntity _result;
      // Only the first row is read; when no row has the given id, the method returns null instead
      // of throwing.
      if(_cursor.moveToFirst()) {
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
        final List<NavigationRegion> _tmpRegions;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfRegions)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfRegions);
        }
        _tmpRegions = converters.navigationRegionFromString(_tmp);
        _result = new NavigationGraphEntity(_tmpId,_tmpScopeId,_tmpModifiedAt,_tmpRegions);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Single insert of EntityDao, through the abort adapter, so an existing id is not replaced.
  @Override
  public long insert(final NavigationGraphEntity entity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // A duplicate id makes this call throw, so setTransactionSuccessful is skipped and
      // endTransaction rolls back; otherwise the new row id is returned.
      final long _result = insertOrAbortAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }
}
