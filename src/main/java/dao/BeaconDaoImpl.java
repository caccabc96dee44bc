/*
 * Persists beacons in the Beacon table through Room-style adapters that bind all sixteen columns
 * in one fixed order: booleans as 1 or 0, and nullable strings and txPower as NULL. insertAll
 * writes a batch with replace-on-conflict, while insert writes one entity and aborts on conflict.
 * getById and getByScopeId look up columns by name and rebuild entities with the same null and
 * boolean rules, and the two delete methods clear either one scope or the whole table. Each write
 * opens its own transaction on the shared RoomDatabase and commits only after the statement
 * succeeds, and pooled statements are released in finally blocks.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brinovo.android.backspin.data.entities.BeaconEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BeaconDaoImpl implements BeaconDao {
  private final RoomDatabase db;

  /**
   * Used by insertAll: a row whose key already exists is replaced as a whole rather than merged.
   */
  private final EntityInsertionAdapter<BeaconEntity> insertOrReplaceAdapter;

  /**
   * Used by insert: OR ABORT makes a key conflict raise a constraint error instead of overwriting
   * the stored row.
   */
  private final EntityInsertionAdapter<BeaconEntity> insertAbortAdapter;

  /**
   * Matches rows on id alone; every other field of the entity is ignored when deleting.
   */
  private final EntityDeletionOrUpdateAdapter<BeaconEntity> deleteAdapter;

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<BeaconEntity> updateAdapter;

  /**
   * Parameterised by scope id; a value is bound on each acquire before the statement runs.
   */
  private final SharedSQLiteStatement deleteByScopeStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public BeaconDaoImpl(RoomDatabase __db) {
    this.db = __db;
    this.insertOrReplaceAdapter = new EntityInsertionAdapter<BeaconEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Beacon` (`id`,`modifiedAt`,`scopeId`,`name`,`uuid`,`major`,`minor`,`latitude`,`longitude`,`levelNumber`,`navigation`,`proximity`,`moving`,`description`,`crypto`,`txPower`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconEntity value) {
        // Positions must match the column list in createQuery, for example position 8 is latitude
        // and position 16 is txPower; a shift would silently write values into the wrong columns.
        stmt.bindLong(1, value.id);
        if (value.modifiedAt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.modifiedAt);
        }
        stmt.bindLong(3, value.scopeId);
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.uuid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.uuid);
        }
        stmt.bindLong(6, value.major);
        stmt.bindLong(7, value.minor);
        stmt.bindDouble(8, value.latitude);
        stmt.bindDouble(9, value.longitude);
        stmt.bindLong(10, value.levelNumber);
        final int _tmp;
        // Booleans are stored as 1 or 0; the read paths treat any nonzero value as true, so a
        // stored 2 also reads back as true.
        _tmp = value.navigation ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1;
        _tmp_1 = value.proximity ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.moving ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.description == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.description);
        }
        if (value.crypto == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.crypto);
        }
        // txPower is a boxed Integer, so null is written as NULL rather than 0, and the read paths
        // keep that distinction.
        if (value.txPower == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.txPower);
        }
      }
    };
    // Binds exactly like the replace adapter; only the conflict clause differs, so any column
    // change has to be made in both bind methods and in the update adapter.
    this.insertAbortAdapter = new EntityInsertionAdapter<BeaconEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Beacon` (`id`,`modifiedAt`,`scopeId`,`name`,`uuid`,`major`,`minor`,`latitude`,`longitude`,`levelNumber`,`navigation`,`proximity`,`moving`,`description`,`crypto`,`txPower`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconEntity value) {
        stmt.bindLong(1, value.id);
        if (value.modifiedAt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.modifiedAt);
        }
        stmt.bindLong(3, value.scopeId);
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.uuid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.uuid);
        }
        stmt.bindLong(6, value.major);
        stmt.bindLong(7, value.minor);
        stmt.bindDouble(8, value.latitude);
        stmt.bindDouble(9, value.longitude);
        stmt.bindLong(10, value.levelNumber);
        final int _tmp;
        _tmp = value.navigation ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1;
        _tmp_1 = value.proximity ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.moving ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.description == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.description);
        }
        if (value.crypto == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.crypto);
        }
        if (value.txPower == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.txPower);
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<BeaconEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so one call deletes at most the rows sharing that id.
        return "DELETE FROM `Beacon` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<BeaconEntity>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice, once in SET and once in WHERE, giving seventeen placeholders in
        // total.
        return "UPDATE OR ABORT `Beacon` SET `id` = ?,`modifiedAt` = ?,`scopeId` = ?,`name` = ?,`uuid` = ?,`major` = ?,`minor` = ?,`latitude` = ?,`longitude` = ?,`levelNumber` = ?,`navigation` = ?,`proximity` = ?,`moving` = ?,`description` = ?,`crypto` = ?,`txPower` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconEntity value) {
        stmt.bindLong(1, value.id);
        if (value.modifiedAt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.modifiedAt);
        }
        stmt.bindLong(3, value.scopeId);
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.uuid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.uuid);
        }
        stmt.bindLong(6, value.major);
        stmt.bindLong(7, value.minor);
        stmt.bindDouble(8, value.latitude);
        stmt.bindDouble(9, value.longitude);
        stmt.bindLong(10, value.levelNumber);
        final int _tmp;
        _tmp = value.navigation ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1;
        _tmp_1 = value.proximity ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.moving ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.description == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.description);
        }
        if (value.crypto == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.crypto);
        }
        if (value.txPower == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.txPower);
        }
        // The WHERE key is bound from the same value.id as position 1, so the update targets the
        // row by its current id and leaves that id unchanged.
        stmt.bindLong(17, value.id);
      }
    };
    this.deleteByScopeStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every beacon whose scopeId equals the bound value; when none match, nothing
        // changes.
        final String _query = "DELETE FROM Beacon WHERE scopeId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so the whole Beacon table is cleared.
        final String _query = "DELETE FROM Beacon";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed because every column maps to a primitive, a String or an
   * Integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long[] insertAll(final List<BeaconEntity> beacons) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The whole list goes through one transaction, so if any row fails no row is kept; the
      // returned array holds one row id per element, in list order.
      final long[] _result = insertOrReplaceAdapter.insertAndReturnIdsArray(beacons);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public BeaconEntity getById(final int beaconId) {
    // SELECT * gives no guaranteed column order, so every column index is looked up by name below
    // instead of by fixed position.
    final String _sql = "SELECT * FROM Beacon WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is bound as a long at parameter 1, the only placeholder in the query.
    _statement.bindLong(_argIndex, beaconId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails immediately if a column is missing, instead of later reading
      // from a bad index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
      final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLevelNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "levelNumber");
      final int _cursorIndexOfNavigation = CursorUtil.getColumnIndexOrThrow(_cursor, "navigation");
      final int _cursorIndexOfProximity = CursorUtil.getColumnIndexOrThrow(_cursor, "proximity");
      final int _cursorIndexOfMoving = CursorUtil.getColumnIndexOrThrow(_cursor, "moving");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCrypto = CursorUtil.getColumnIndexOrThrow(_cursor, "crypto");
      final int _cursorIndexOfTxPower = CursorUtil.getColumnIndexOrThrow(_cursor, "txPower");
      final BeaconEntity _result;
      // Only the first row is read; when the query finds nothing, the method returns null.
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
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        final int _tmpMajor;
        _tmpMajor = _cursor.getInt(_cursorIndexOfMajor);
        final int _tmpMinor;
        _tmpMinor = _cursor.getInt(_cursorIndexOfMinor);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final int _tmpLevelNumber;
        _tmpLevelNumber = _cursor.getInt(_cursorIndexOfLevelNumber);
        final boolean _tmpNavigation;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfNavigation);
        // Any nonzero stored value becomes true, matching the 1 or 0 written by the adapters.
        _tmpNavigation = _tmp != 0;
        final boolean _tmpProximity;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProximity);
        _tmpProximity = _tmp_1 != 0;
        final boolean _tmpMoving;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMoving);
        _tmpMoving = _tmp_2 != 0;
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpCrypto;
        if (_cursor.isNull(_cursorIndexOfCrypto)) {
          _tmpCrypto = null;
        } else {
          _tmpCrypto = _cursor.getString(_cursorIndexOfCrypto);
        }
        final Integer _tmpTxPower;
        // The isNull check keeps a NULL txPower as null instead of turning it into 0, as the
        // primitive getInt alone would not.
        if (_cursor.isNull(_cursorIndexOfTxPower)) {
          _tmpTxPower = null;
        } else {
          _tmpTxPower = _cursor.getInt(_cursorIndexOfTxPower);
        }
        // Arguments follow the entity constructor's parameter order, which matches the adapters'
        // column order; a reordered constructor would swap fields without a compile error wherever
        // types coincide.
        _result = new BeaconEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpName,_tmpUuid,_tmpMajor,_tmpMinor,_tmpLatitude,_tmpLongitude,_tmpLevelNumber,_tmpNavigation,_tmpProximity,_tmpMoving,_tmpDescription,_tmpCrypto,_tmpTxPower);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both are released even if reading throws, so the pooled query goes back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released after endTransaction, so the shared statement
    // is reused and never leaked.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public List<BeaconEntity> getByScopeId(final int scopeId) {
    // With no matching scope the result is an empty list, never null.
    final String _sql = "SELECT * FROM Beacon WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "major");
      final int _cursorIndexOfMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "minor");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLevelNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "levelNumber");
      final int _cursorIndexOfNavigation = CursorUtil.getColumnIndexOrThrow(_cursor, "navigation");
      final int _cursorIndexOfProximity = CursorUtil.getColumnIndexOrThrow(_cursor, "proximity");
      final int _cursorIndexOfMoving = CursorUtil.getColumnIndexOrThrow(_cursor, "moving");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCrypto = CursorUtil.getColumnIndexOrThrow(_cursor, "crypto");
      final int _cursorIndexOfTxPower = CursorUtil.getColumnIndexOrThrow(_cursor, "txPower");
      // The list is sized to the number of matched rows before the loop fills it.
      final List<BeaconEntity> _result = new ArrayList<BeaconEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconEntity _item;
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
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        final int _tmpMajor;
        _tmpMajor = _cursor.getInt(_cursorIndexOfMajor);
        final int _tmpMinor;
        _tmpMinor = _cursor.getInt(_cursorIndexOfMinor);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final int _tmpLevelNumber;
        _tmpLevelNumber = _cursor.getInt(_cursorIndexOfLevelNumber);
        final boolean _tmpNavigation;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfNavigation);
        _tmpNavigation = _tmp != 0;
        final boolean _tmpProximity;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfProximity);
        _tmpProximity = _tmp_1 != 0;
        final boolean _tmpMoving;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMoving);
        _tmpMoving = _tmp_2 != 0;
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpCrypto;
        if (_cursor.isNull(_cursorIndexOfCrypto)) {
          _tmpCrypto = null;
        } else {
          _tmpCrypto = _cursor.getString(_cursorIndexOfCrypto);
        }
        final Integer _tmpTxPower;
        if (_cursor.isNull(_cursorIndexOfTxPower)) {
          _tmpTxPower = null;
        } else {
          _tmpTxPower = _cursor.getInt(_cursorIndexOfTxPower);
        }
        // Each row is mapped with the same null and boolean rules as getById, so both reads return
        // the same entity shape.
        _item = new BeaconEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpName,_tmpUuid,_tmpMajor,_tmpMinor,_tmpLatitude,_tmpLongitude,_tmpLevelNumber,_tmpNavigation,_tmpProximity,_tmpMoving,_tmpDescription,_tmpCrypto,_tmpTxPower);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByScopeId(final int scopeId) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteByScopeStatement.acquire();
    int _argIndex = 1;
    // The scope id is bound to the acquired shared statement before the transaction opens; the
    // release in finally returns it to the pool for the next caller.
    _stmt.bindLong(_argIndex, scopeId);
    db.beginTransaction();
    try {
      // The count of deleted rows is not used, so deleting from an empty scope succeeds silently.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteByScopeStatement.release(_stmt);
    }
  }

  // Single insert of EntityDao, through the abort adapter, so an existing id is not replaced.
  @Override
  public long insert(final BeaconEntity entity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // On a key conflict the insert throws before setTransactionSuccessful, so endTransaction
      // rolls back; on success the new row id is returned.
      final long _result = insertAbortAdapter.insertAndReturnId(entity);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }
}
