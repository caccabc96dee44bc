/*
 * Builds the Room database for scan records: it creates and validates one BeaconScan table keyed
 * by uuid, major and minor, and wires up the open helper and invalidation tracker. It also hands
 * out a single lazily created BeaconScanDao. Room calls the open-helper delegate during creation,
 * opening and migration, and each step also forwards to any registered callbacks. clearAllTables
 * empties the table and compacts the file.
 */
package com.brinovo.android.backspin.scan.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import beaconscan.BeaconBatteryScanDaoImpl;
import e.BeaconScanDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ScanDatabase_Impl extends ScanDatabase {
  private volatile BeaconScanDao _beaconScanDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) declares schema version 2. The two strings after the delegate are the identity
    // and legacy hashes, which Room compares with the value kept in room_master_table to detect a
    // schema change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BeaconScan` (`uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `charge` INTEGER, `utcTS` INTEGER NOT NULL, PRIMARY KEY(`uuid`, `major`, `minor`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '29ef71f68a719cdca190743d3918904f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // All stored scans are lost; callbacks hear of it through onDestructiveMigration only
        // after the drop.
        _db.execSQL("DROP TABLE IF EXISTS `BeaconScan`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and invalidation tracker are set before user callbacks receive
        // onOpen.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Library step run before any migration; it clears triggers used for FTS tables, and none
        // are declared here.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The fourth Column argument is the primary-key position: 1 to 3 for uuid, major and minor
        // match PRIMARY KEY(uuid, major, minor), and 0 marks columns outside the key. charge is
        // the only column allowed to be null.
        final HashMap<String, TableInfo.Column> _columnsBeaconScan = new HashMap<String, TableInfo.Column>(5);
        _columnsBeaconScan.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconScan.put("major", new TableInfo.Column("major", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconScan.put("minor", new TableInfo.Column("minor", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconScan.put("charge", new TableInfo.Column("charge", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconScan.put("utcTS", new TableInfo.Column("utcTS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeaconScan = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeaconScan = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconScan = new TableInfo("BeaconScan", _columnsBeaconScan, _foreignKeysBeaconScan, _indicesBeaconScan);
        final TableInfo _existingBeaconScan = TableInfo.read(_db, "BeaconScan");
        // Any difference, such as an extra or retyped column, fails validation with a message
        // giving expected and found table info.
        if (! _infoBeaconScan.equals(_existingBeaconScan)) {
          return new RoomOpenHelper.ValidationResult(false, "BeaconScan(com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity).\n"
                  + " Expected:\n" + _infoBeaconScan + "\n"
                  + " Found:\n" + _existingBeaconScan);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "29ef71f68a719cdca190743d3918904f", "5a3e647a94bc4e880c263ba4d4a9d9d8");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only BeaconScan is observed; there are no shadow tables or views to map.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "BeaconScan");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `BeaconScan`");
      super.setTransactionSuccessful();
    } finally {
      // Kept in finally so the transaction is ended even if the delete throws.
      super.endTransaction();
      // A full WAL checkpoint moves committed changes into the main file before VACUUM rebuilds
      // it. VACUUM is skipped while an outer transaction is open, because SQLite refuses it inside
      // a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BeaconScanDao.class, BeaconBatteryScanDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations exist, matching the empty spec set above.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public BeaconScanDao scanDao() {
    // Double-checked locking: the volatile field lets the unlocked path see a fully built DAO, and
    // the second check inside the lock keeps racing threads to one instance.
    if (_beaconScanDao != null) {
      return _beaconScanDao;
    } else {
      synchronized(this) {
        if(_beaconScanDao == null) {
          _beaconScanDao = new BeaconBatteryScanDaoImpl(this);
        }
        return _beaconScanDao;
      }
    }
  }
}
