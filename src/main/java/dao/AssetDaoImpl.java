/*
 * Implements AssetDao by hand in Room's style. Each insert runs the entity's
 * EntityInsertionAdapter inside one transaction, the parameterless update and deletes reuse
 * SharedSQLiteStatements, and the queries that take id lists build their IN (?,...) text on each
 * call in acquire or deleteIn. Three query helpers turn cursor rows into entities, passing the
 * JSON columns through the shared Converters. Every call first asserts that it is not inside a
 * suspending transaction, and writes commit only when setTransactionSuccessful is reached, so an
 * exception rolls them back.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brinovo.android.backspin.data.entities.AssetEntity;
import com.brinovo.android.backspin.data.entities.AssetPositionEntity;
import com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity;
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity;
import com.brinovo.android.backspin.data.entities.AssetZoneEntity;
import com.brinovo.android.backspin.data.entities.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room access to the Asset, AssetZone, AssetZoneAlarm and AssetZoneAlert tables. Inserts replace
 * rows with the same key; the list columns are stored as JSON text through Converters.
 */
public final class AssetDaoImpl implements AssetDao {
  /**
   * Every statement, query and transaction in this class runs on this database.
   */
  private final RoomDatabase db;

  /**
   * One instance serves both binding and reading, so writes and reads go through the same
   * converters.
   */
  private final Converters converters = new Converters();

  /**
   * Each insertion adapter holds the INSERT text and the binding of one entity;
   * insertAndReturnIdsArray binds each list element in turn and returns the SQLite row ids in list
   * order.
   */
  private final EntityInsertionAdapter<AssetEntity> insertAssetAdapter;

  private final EntityInsertionAdapter<AssetZoneEntity> insertZoneAdapter;

  private final EntityInsertionAdapter<AssetZoneAlarmEntity> insertZoneAlarmAdapter;

  private final EntityInsertionAdapter<AssetZoneAlertEntity> insertZoneAlertAdapter;

  /**
   * Shared statements are acquired and released on each call, so one compiled statement is reused
   * across calls.
   */
  private final SharedSQLiteStatement updatePositionStatement;

  /**
   * Each of the four delete statements clears a whole table.
   */
  private final SharedSQLiteStatement deleteAssetsStatement;

  private final SharedSQLiteStatement deleteZonesStatement;

  private final SharedSQLiteStatement deleteZoneAlarmsStatement;

  private final SharedSQLiteStatement deleteZoneAlertsStatement;

  public AssetDaoImpl(RoomDatabase __db) {
    this.db = __db;
    this.insertAssetAdapter = new EntityInsertionAdapter<AssetEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing key is deleted and this one
        // inserted, so re-inserting an asset overwrites it.
        return "INSERT OR REPLACE INTO `Asset` (`id`,`modifiedAt`,`rootVenueId`,`externalId`,`name`,`position`,`customFields`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssetEntity value) {
        // bindString rejects null, so every string field bound this way must be set; in this
        // adapter, only position has a NULL path.
        stmt.bindString(1, value.id);
        stmt.bindString(2, value.modifiedAt);
        stmt.bindLong(3, value.rootVenueId);
        stmt.bindString(4, value.externalId);
        stmt.bindString(5, value.name);
        // A missing position is stored as NULL; the column allows it.
        final String _tmp = converters.fromAssetPosition(value.position);
        // The converter runs even for a null position, but its result is bound only when a
        // position is present.
        if (value.position == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        stmt.bindString(7, converters.fromHashMap(value.customFields));
      }
    };
    this.insertZoneAdapter = new EntityInsertionAdapter<AssetZoneEntity>(__db) {
      @Override
      public String createQuery() {
        // Polygons are stored as one converted text column; getZones reverses the conversion when
        // reading.
        return "INSERT OR REPLACE INTO `AssetZone` (`id`,`modifiedAt`,`rootVenueId`,`name`,`polygons`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssetZoneEntity value) {
        stmt.bindString(1, value.id);
        stmt.bindString(2, value.modifiedAt);
        stmt.bindLong(3, value.rootVenueId);
        stmt.bindString(4, value.name);
        stmt.bindString(5, converters.fromAssetZonePolygon(value.polygons));
      }
    };
    this.insertZoneAlarmAdapter = new EntityInsertionAdapter<AssetZoneAlarmEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is generated: an id of 0 is bound as NULL, so SQLite assigns the next one.
        return "INSERT OR REPLACE INTO `AssetZoneAlarm` (`id`,`modifiedAt`,`assetId`,`rootVenueId`,`active`,`trigger`,`zones`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssetZoneAlarmEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindString(2, value.modifiedAt);
        stmt.bindString(3, value.assetId);
        stmt.bindLong(4, value.rootVenueId);
        // The boolean is stored as 1 or 0, and queryZoneAlarms reads any non-zero value back as
        // true.
        stmt.bindLong(5, value.active ? 1 : 0);
        stmt.bindString(6, value.trigger);
        stmt.bindString(7, converters.fromAssetLink(value.zones));
      }
    };
    this.insertZoneAlertAdapter = new EntityInsertionAdapter<AssetZoneAlertEntity>(__db) {
      @Override
      public String createQuery() {
        // No id column is written here; the ids that insertZoneAlerts returns are SQLite row ids.
        return "INSERT OR REPLACE INTO `AssetZoneAlert` (`modifiedAt`,`rootVenueId`,`assetId`,`trigger`,`timestamp`,`position`,`zones`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssetZoneAlertEntity value) {
        stmt.bindString(1, value.modifiedAt);
        stmt.bindLong(2, value.rootVenueId);
        stmt.bindString(3, value.assetId);
        stmt.bindString(4, value.trigger);
        stmt.bindString(5, value.timestamp);
        stmt.bindString(6, converters.fromAssetPosition(value.position));
        stmt.bindString(7, converters.fromAssetLink(value.zones));
      }
    };
    this.updatePositionStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE Asset SET position = ? WHERE id = ?";
      }
    };
    this.deleteAssetsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Asset";
      }
    };
    this.deleteZonesStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM AssetZone";
      }
    };
    this.deleteZoneAlarmsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM AssetZoneAlarm";
      }
    };
    this.deleteZoneAlertsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM AssetZoneAlert";
      }
    };
  }

  /**
   * Room asks each DAO which type converters it needs supplied; this one creates its own
   * Converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public int updatePosition(final String id, final AssetPositionEntity position) {
    // Room throws when a blocking DAO call is made inside a suspending (coroutine) transaction;
    // each public method here checks for that first.
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updatePositionStatement.acquire();
    // Index 1 is the placeholder in SET and index 2 the one in WHERE; the position is bound with
    // bindString, so it needs non-null text, unlike the NULL path in insertAssetAdapter.
    _stmt.bindString(1, converters.fromAssetPosition(position));
    _stmt.bindString(2, id);
    db.beginTransaction();
    try {
      // The number of updated rows: 0 for an unknown id.
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
      // Released in finally so that the shared statement becomes usable again even when the update
      // throws.
      updatePositionStatement.release(_stmt);
    }
  }

  @Override
  public AssetEntity getAsset(final String id) {
    // There is no IN list: a null inArgs leaves the SQL as written, with id bound as the single
    // argument.
    final List<AssetEntity> _result = queryAssets("SELECT * FROM Asset WHERE id = ?", null, id);
    // null when no asset has that id.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<AssetZoneEntity> getZones(final int rootVenueId) {
    // One bound argument; rootVenueId is bound as a long here, while the helper-based queries bind
    // it as text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AssetZone WHERE rootVenueId = ?", 1);
    _statement.bindLong(1, rootVenueId);
    db.assertNotSuspendingTransaction();
    // false means the cursor is used as returned rather than copied; it is read row by row and
    // then closed.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfRootVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "rootVenueId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPolygons = CursorUtil.getColumnIndexOrThrow(_cursor, "polygons");
      // Sized to the row count, so the list does not grow while it is filled.
      final List<AssetZoneEntity> _result = new ArrayList<AssetZoneEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new AssetZoneEntity(_cursor.getString(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfModifiedAt), _cursor.getInt(_cursorIndexOfRootVenueId),
            _cursor.getString(_cursorIndexOfName),
            converters.assetZonePolygonFromString(_cursor.getString(_cursorIndexOfPolygons))));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query to Room's pool happen in finally, so they also
      // run when mapping a row fails.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AssetEntity> getAssets(final int rootVenueId, final List<String> externalIds) {
    // The leading argument comes first, then the IN list. externalIds [a, b] with rootVenueId 7
    // give ...rootVenueId = ? AND externalId IN (?,?), bound to "7", "a" and "b". An empty list
    // gives IN (), which SQLite accepts and which matches no row.
    return queryAssets("SELECT * FROM Asset WHERE rootVenueId = ? AND externalId IN (", externalIds,
        String.valueOf(rootVenueId));
  }

  @Override
  public void deleteAssets() {
    // Deletes every asset row; zones, alarms and alerts are cleared only by their own delete
    // methods.
    execute(deleteAssetsStatement);
  }

  @Override
  public void deleteAssetsByIds(final List<String> assetIds) {
    deleteIn("DELETE FROM Asset WHERE id IN (", assetIds);
  }

  @Override
  public List<AssetZoneAlertEntity> getZoneAlerts(final int rootVenueId) {
    // rootVenueId is turned into a string because acquire binds every argument as text.
    return queryZoneAlerts("SELECT * FROM AssetZoneAlert WHERE rootVenueId = ?", null, String.valueOf(rootVenueId));
  }

  @Override
  public List<AssetZoneAlarmEntity> getZoneAlarmsByAssetIds(final List<String> assetIds) {
    // No leading arguments: only the asset ids fill the IN list.
    return queryZoneAlarms("SELECT * FROM AssetZoneAlarm WHERE assetId IN (", assetIds);
  }

  @Override
  public void deleteZoneAlerts() {
    execute(deleteZoneAlertsStatement);
  }

  @Override
  public List<AssetEntity> getAssetsForRootVenue(final int rootVenueId) {
    return queryAssets("SELECT * FROM Asset WHERE rootVenueId = ?", null, String.valueOf(rootVenueId));
  }

  @Override
  public void deleteZones() {
    execute(deleteZonesStatement);
  }

  @Override
  public long[] insertZoneAlerts(final List<AssetZoneAlertEntity> zoneAlerts) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long[] _result = insertZoneAlertAdapter.insertAndReturnIdsArray(zoneAlerts);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public long[] insertZoneAlarms(final List<AssetZoneAlarmEntity> zoneAlarms) {
    // Alarms with id 0 get a new id from SQLite; the returned array holds each alarm's row id in
    // list order.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long[] _result = insertZoneAlarmAdapter.insertAndReturnIdsArray(zoneAlarms);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<AssetZoneAlarmEntity> getZoneAlarms(final int rootVenueId) {
    return queryZoneAlarms("SELECT * FROM AssetZoneAlarm WHERE rootVenueId = ?", null, String.valueOf(rootVenueId));
  }

  @Override
  public void deleteZoneAlarms() {
    execute(deleteZoneAlarmsStatement);
  }

  @Override
  public void deleteZoneAlarmsByAssetIds(final List<String> assetIds) {
    // Removes every alarm of the listed assets; this call leaves the alerts and the assets
    // themselves in place.
    deleteIn("DELETE FROM AssetZoneAlarm WHERE assetId IN (", assetIds);
  }

  @Override
  public long[] insertZones(final List<AssetZoneEntity> zones) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long[] _result = insertZoneAdapter.insertAndReturnIdsArray(zones);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public long[] insertAssets(final List<AssetEntity> assets) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long[] _result = insertAssetAdapter.insertAndReturnIdsArray(assets);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<AssetZoneAlertEntity> getZoneAlertsByAssetIds(final List<String> assetIds) {
    // Returns the alerts of the listed assets, with the IN list built the same way as in
    // getZoneAlarmsByAssetIds.
    return queryZoneAlerts("SELECT * FROM AssetZoneAlert WHERE assetId IN (", assetIds);
  }

  /**
   * Runs one of the parameterless shared statements in its own transaction and hands the statement
   * back in finally.
   */
  private void execute(final SharedSQLiteStatement statement) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      statement.release(_stmt);
    }
  }

  /**
   * Compiles a fresh statement on each call because the placeholder count follows the list size:
   * [x, y, z] gives DELETE FROM Asset WHERE id IN (?,?,?).
   */
  private void deleteIn(final String sqlStart, final List<String> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(sqlStart);
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (String _item : ids) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    // The statement is bound before the transaction opens; only its execution runs inside the
    // transaction.
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Builds the query from sqlStart, the leading arguments and, when inArgs is given, one
   * placeholder per element closed by ")".
   */
  private RoomSQLiteQuery acquire(final String sqlStart, final List<String> inArgs, final String... args) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(sqlStart);
    // null and empty differ here: null leaves out both the placeholders and the closing
    // parenthesis, while an empty list still appends ")".
    final int _inputSize = inArgs == null ? 0 : inArgs.size();
    if (inArgs != null) {
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
    }
    // Room sizes the query's argument slots from this count, which is the leading arguments plus
    // the list elements.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), args.length + _inputSize);
    int _argIndex = 1;
    // Leading arguments are bound first, so their placeholders must come before the IN list in
    // sqlStart.
    for (String _arg : args) {
      _statement.bindString(_argIndex++, _arg);
    }
    if (inArgs != null) {
      for (String _item : inArgs) {
        _statement.bindString(_argIndex++, _item);
      }
    }
    return _statement;
  }

  /**
   * Shared by getAsset, getAssets and getAssetsForRootVenue; it runs the built query and maps each
   * row to an AssetEntity.
   */
  private List<AssetEntity> queryAssets(final String sqlStart, final List<String> inArgs, final String... args) {
    final RoomSQLiteQuery _statement = acquire(sqlStart, inArgs, args);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfRootVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "rootVenueId");
      final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "externalId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
      final List<AssetEntity> _result = new ArrayList<AssetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // position may be NULL, since insertAssetAdapter stores a missing position that way; it is
        // then handed to the converter as null.
        final String _tmpPosition = _cursor.isNull(_cursorIndexOfPosition) ? null : _cursor.getString(_cursorIndexOfPosition);
        _result.add(new AssetEntity(_cursor.getString(_cursorIndexOfId), _cursor.getString(_cursorIndexOfModifiedAt),
            _cursor.getInt(_cursorIndexOfRootVenueId), _cursor.getString(_cursorIndexOfExternalId),
            _cursor.getString(_cursorIndexOfName), converters.assetPositionFromString(_tmpPosition),
            converters.hashMapFromString(_cursor.getString(_cursorIndexOfCustomFields))));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Shared by getZoneAlarms and getZoneAlarmsByAssetIds, which use the same column-to-constructor
   * mapping.
   */
  private List<AssetZoneAlarmEntity> queryZoneAlarms(final String sqlStart, final List<String> inArgs, final String... args) {
    final RoomSQLiteQuery _statement = acquire(sqlStart, inArgs, args);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfRootVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "rootVenueId");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "trigger");
      final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
      final List<AssetZoneAlarmEntity> _result = new ArrayList<AssetZoneAlarmEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // id and rootVenueId are read as int, though the inserts bind them with bindLong.
        _result.add(new AssetZoneAlarmEntity(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfModifiedAt),
            _cursor.getString(_cursorIndexOfAssetId), _cursor.getInt(_cursorIndexOfRootVenueId),
            _cursor.getInt(_cursorIndexOfActive) != 0, _cursor.getString(_cursorIndexOfTrigger),
            converters.assetLinkFromString(_cursor.getString(_cursorIndexOfZones))));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Shared by getZoneAlerts and getZoneAlertsByAssetIds; no id column is read, so the entities are
   * built without one.
   */
  private List<AssetZoneAlertEntity> queryZoneAlerts(final String sqlStart, final List<String> inArgs, final String... args) {
    final RoomSQLiteQuery _statement = acquire(sqlStart, inArgs, args);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfRootVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "rootVenueId");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "trigger");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfZones = CursorUtil.getColumnIndexOrThrow(_cursor, "zones");
      final List<AssetZoneAlertEntity> _result = new ArrayList<AssetZoneAlertEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new AssetZoneAlertEntity(_cursor.getString(_cursorIndexOfModifiedAt),
            _cursor.getInt(_cursorIndexOfRootVenueId), _cursor.getString(_cursorIndexOfAssetId),
            _cursor.getString(_cursorIndexOfTrigger), _cursor.getString(_cursorIndexOfTimestamp),
            converters.assetPositionFromString(_cursor.getString(_cursorIndexOfPosition)),
            converters.assetLinkFromString(_cursor.getString(_cursorIndexOfZones))));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
