/*
 * Defines the concrete Room database behind BckspnDatabase: it creates, drops and checks the
 * schema of fifteen tables, reacts to the open and migration events of the SQLite helper, reports
 * table changes to observers, empties all data on request and hands out one DAO object per
 * accessor. createOpenHelper wires a RoomOpenHelper around an anonymous delegate, and
 * RoomOpenHelper calls back into that delegate when the file is created, upgraded or opened. The
 * delegate uses state held by the base class, mDatabase and mCallbacks, while the twelve volatile
 * fields cache DAOs built on first use. The same fifteen table names appear in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so a table added
 * or renamed in one place must be changed in all five.
 */
package com.brinovo.android.backspin.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.AppRegistrationDao;
import dao.AssetDao;
import dao.BeaconDao;
import dao.CryptoV2KeyContainerDao;
import dao.LevelDao;
import dao.ModifiedAtDao;
import dao.NavigationGraphDao;
import dao.NotificationConfigDao;
import dao.RootVenueDao;
import dao.VenueCategoryDao;
import dao.VenueDao;
import dao.VenueOfferDao;
import dao.AppRegistrationDaoImpl;
import dao.AssetDaoImpl;
import dao.BeaconDaoImpl;
import dao.ModifiedAtDao_Impl;
import valvofen.LevelDao_Impl;
import valvofen.NavigationGraphDaoImpl;
import valvofen.NotificationConfigDao_Impl;
import valvofen.RootVenueDaoImpl;
import valvofen.VenueDaoImpl;
import valvofen.VenueOfferDao_Impl;
import valvofen.VenueCategoryDao_Impl;
import valvofen.CryptoV2KeyContainerDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Final subclass that fills in the abstract hooks and DAO accessors of BckspnDatabase. The
 * suppressed warnings cover the raw casts and older Room APIs used in the body.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BckspnDatabase_Impl extends BckspnDatabase {
  // Cache for rootVenueDao(), null until the first call. All twelve cache fields are volatile, so the
  // unlocked null check in each accessor sees either null or a fully constructed object, never a
  // half-built one.
  private volatile RootVenueDao _rootVenueDao;

  private volatile AppRegistrationDao _appRegistrationDao;

  private volatile BeaconDao _beaconDao;

  // Backs rootScopeDao(): the accessor and field are named for a root scope, but the cached object
  // is a ModifiedAtDao built as ModifiedAtDao_Impl.
  private volatile ModifiedAtDao _rootScopeDao;

  private volatile CryptoV2KeyContainerDao _cryptoDao;

  private volatile AssetDao _assetDao;

  private volatile LevelDao _levelDao;

  private volatile VenueOfferDao _venueOfferDao;

  private volatile VenueCategoryDao _venueCategoryDao;

  private volatile NotificationConfigDao _notificationConfigDao;

  private volatile NavigationGraphDao _navigationGraphDao;

  private volatile VenueDao _venueDao;

  // Called by the Room base class to get the helper that opens the file. It builds the
  // RoomOpenHelper callback first, because the helper configuration needs it, and then lets the
  // configured factory build the helper around it.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The integer handed to the delegate is the schema version RoomOpenHelper compares with the
    // version stored in the file to decide between create, upgrade and open. The two hash strings
    // passed after the delegate are what RoomOpenHelper accepts as the stored identity hash on
    // open; the first must equal the hash written in createAllTables, or opening an existing file
    // fails its identity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1009) {
      // Runs when the file is first created, and again after dropAllTables during a destructive
      // migration, so every statement uses IF NOT EXISTS and the master row uses INSERT OR REPLACE
      // to stay valid on a second run.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // One row per deviceId, since deviceId alone is the primary key; a second row for the same
        // device conflicts with the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppRegistration` (`deviceId` TEXT NOT NULL, `accountId` INTEGER NOT NULL, `appId` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))");
        // Text primary key. Only position may be NULL; every other column is NOT NULL and must
        // match the notNull flags checked in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Asset` (`id` TEXT NOT NULL, `modifiedAt` TEXT NOT NULL, `rootVenueId` INTEGER NOT NULL, `externalId` TEXT NOT NULL, `name` TEXT NOT NULL, `position` TEXT, `customFields` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Non-unique, so several assets may share the same externalId; the index only speeds
        // lookups by that column.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Asset_externalId` ON `Asset` (`externalId`)");
        // Text key per zone; polygons is one TEXT value per row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AssetZone` (`id` TEXT NOT NULL, `modifiedAt` TEXT NOT NULL, `rootVenueId` INTEGER NOT NULL, `name` TEXT NOT NULL, `polygons` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // The only AUTOINCREMENT key in this schema: SQLite assigns ids itself and does not reuse
        // ones from deleted rows, so inserts can leave id unset.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AssetZoneAlarm` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `modifiedAt` TEXT NOT NULL, `assetId` TEXT NOT NULL, `rootVenueId` INTEGER NOT NULL, `active` INTEGER NOT NULL, `trigger` TEXT NOT NULL, `zones` TEXT NOT NULL)");
        // No single id column: the key is the pair (assetId, trigger), so each asset holds at most
        // one alert per trigger value and a repeat for the same pair conflicts with the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AssetZoneAlert` (`modifiedAt` TEXT NOT NULL, `rootVenueId` INTEGER NOT NULL, `assetId` TEXT NOT NULL, `trigger` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `position` TEXT NOT NULL, `zones` TEXT NOT NULL, PRIMARY KEY(`assetId`, `trigger`))");
        // Keyed by scopeId, so each scope has one row holding a separate last-modified text for
        // each of seven data categories.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ModifiedAt` (`scopeId` INTEGER NOT NULL, `beaconsLastModified` TEXT NOT NULL, `levelsLastModified` TEXT NOT NULL, `navigationGraphsLastModified` TEXT NOT NULL, `notificationConfigsLastModified` TEXT NOT NULL, `venuesLastModified` TEXT NOT NULL, `venueOffersLastModified` TEXT NOT NULL, `venueCategoriesLastModified` TEXT NOT NULL, PRIMARY KEY(`scopeId`))");
        // Carries both scopeId and ownScopeId; only ownScopeId is indexed, by the next statement.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RootVenue` (`id` INTEGER NOT NULL, `modifiedAt` TEXT NOT NULL, `scopeId` INTEGER NOT NULL, `description` TEXT NOT NULL, `name` TEXT NOT NULL, `relativeImageUrl` TEXT NOT NULL, `relativeLogoUrl` TEXT NOT NULL, `venueType` TEXT NOT NULL, `url` TEXT NOT NULL, `ownScopeId` INTEGER NOT NULL, `customFields` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_RootVenue_ownScopeId` ON `RootVenue` (`ownScopeId`)");
        // txPower is the only nullable column here; the other fifteen are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Beacon` (`id` INTEGER NOT NULL, `modifiedAt` TEXT NOT NULL, `scopeId` INTEGER NOT NULL, `name` TEXT NOT NULL, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `levelNumber` INTEGER NOT NULL, `navigation` INTEGER NOT NULL, `proximity` INTEGER NOT NULL, `moving` INTEGER NOT NULL, `description` TEXT NOT NULL, `crypto` TEXT NOT NULL, `txPower` INTEGER, PRIMARY KEY(`id`))");
        // Unique across the triple: two beacons with different ids but the same uuid, major and
        // minor cannot both be stored; the second insert hits this index.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Beacon_uuid_major_minor` ON `Beacon` (`uuid`, `major`, `minor`)");
        // Separate single-column index on scopeId for lookups by scope alone.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Beacon_scopeId` ON `Beacon` (`scopeId`)");
        // Column order differs from RootVenue (identity and scopeId come before modifiedAt), which
        // does not matter because validation matches columns by name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Venue` (`id` INTEGER NOT NULL, `identity` TEXT NOT NULL, `scopeId` INTEGER NOT NULL, `modifiedAt` TEXT NOT NULL, `description` TEXT NOT NULL, `name` TEXT NOT NULL, `relativeImageUrl` TEXT NOT NULL, `relativeLogoUrl` TEXT NOT NULL, `venueType` TEXT NOT NULL, `url` TEXT NOT NULL, `venueLocations` TEXT NOT NULL, `categories` TEXT NOT NULL, `customFields` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Two indexes lead with scopeId: one over (scopeId, venueType) and one over scopeId alone;
        // validation expects both to exist.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Venue_scopeId_venueType` ON `Venue` (`scopeId`, `venueType`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Venue_scopeId` ON `Venue` (`scopeId`)");
        // venues is stored as a single TEXT value per category row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VenueCategory` (`id` INTEGER NOT NULL, `scopeId` INTEGER NOT NULL, `modifiedAt` TEXT NOT NULL, `description` TEXT NOT NULL, `name` TEXT NOT NULL, `relativeImageUrl` TEXT NOT NULL, `relativeLogoUrl` TEXT NOT NULL, `venues` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_VenueCategory_scopeId` ON `VenueCategory` (`scopeId`)");
        // activeFrom and activeUntil are TEXT, so any ordering on them in SQL is string ordering.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VenueOffer` (`id` INTEGER NOT NULL, `modifiedAt` TEXT NOT NULL, `scopeId` INTEGER NOT NULL, `description` TEXT NOT NULL, `name` TEXT NOT NULL, `relativeImageUrl` TEXT NOT NULL, `offerType` TEXT NOT NULL, `activeFrom` TEXT NOT NULL, `activeUntil` TEXT NOT NULL, `url` TEXT NOT NULL, `venues` TEXT NOT NULL, `customFields` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_VenueOffer_scopeId` ON `VenueOffer` (`scopeId`)");
        // The twelve plan_ columns are all nullable, so a level row can exist with every plan
        // field NULL; the six level columns before them are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Level` (`id` INTEGER NOT NULL, `modifiedAt` TEXT NOT NULL, `scopeId` INTEGER NOT NULL, `levelNumber` INTEGER NOT NULL, `levelName` TEXT NOT NULL, `levelDescription` TEXT NOT NULL, `plan_id` INTEGER, `plan_modifiedAt` TEXT, `plan_scopeId` INTEGER, `plan_rotationInDegrees` REAL, `plan_northEastLongitude` REAL, `plan_northEastLatitude` REAL, `plan_southWestLongitude` REAL, `plan_southWestLatitude` REAL, `plan_relativeImageUrl` TEXT, `plan_relativeTilesUrl` TEXT, `plan_tilesZoomRangeMin` INTEGER, `plan_tilesZoomRangeMax` INTEGER, PRIMARY KEY(`id`))");
        // Unique on (scopeId, levelNumber): within one scope each level number appears once, e.g.
        // a second level 2 in scope 7 is rejected even with a new id.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Level_scopeId_levelNumber` ON `Level` (`scopeId`, `levelNumber`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Level_scopeId` ON `Level` (`scopeId`)");
        // regions is one TEXT value per graph row, indexed only by scopeId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `NavigationGraph` (`id` INTEGER NOT NULL, `scopeId` INTEGER NOT NULL, `modifiedAt` TEXT NOT NULL, `regions` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_NavigationGraph_scopeId` ON `NavigationGraph` (`scopeId`)");
        // The widest table, 22 columns, all NOT NULL; offer_id is a plain integer column with no
        // foreign key declared.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `NotificationConfig` (`id` INTEGER NOT NULL, `scopeId` INTEGER NOT NULL, `modifiedAt` TEXT NOT NULL, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `activeFrom` TEXT NOT NULL, `activeUntil` TEXT NOT NULL, `dayTimeFrom` TEXT NOT NULL, `dayTimeUntil` TEXT NOT NULL, `notificationType` TEXT NOT NULL, `rangeType` TEXT NOT NULL, `dwellTimeInMinutes` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `maxNotificationsNumber` INTEGER NOT NULL, `infiniteNotifications` INTEGER NOT NULL, `targetDeviceOs` TEXT NOT NULL, `triggerType` TEXT NOT NULL, `beacons` TEXT NOT NULL, `venues` TEXT NOT NULL, `locations` TEXT NOT NULL, `customFields` TEXT NOT NULL, `offer_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_NotificationConfig_scopeId` ON `NotificationConfig` (`scopeId`)");
        // No index besides the text primary key; offset, divisor and keys are stored as given.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CryptoV2KeyContainer` (`id` TEXT NOT NULL, `offset` INTEGER NOT NULL, `divisor` INTEGER NOT NULL, `keys` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Room's bookkeeping table; it is not in dropAllTables or clearAllTables, so the stored
        // hash outlives both.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the schema hash that RoomOpenHelper checks on every later open; this literal must
        // stay equal to the first hash passed to the RoomOpenHelper constructor.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e82c2a758ca44ead640a596c8eff298e')");
      }

      // Used by destructive migration: drops all fifteen entity tables, after which RoomOpenHelper
      // recreates them with createAllTables, so all stored rows are lost.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `AppRegistration`");
        _db.execSQL("DROP TABLE IF EXISTS `Asset`");
        _db.execSQL("DROP TABLE IF EXISTS `AssetZone`");
        _db.execSQL("DROP TABLE IF EXISTS `AssetZoneAlarm`");
        _db.execSQL("DROP TABLE IF EXISTS `AssetZoneAlert`");
        _db.execSQL("DROP TABLE IF EXISTS `ModifiedAt`");
        _db.execSQL("DROP TABLE IF EXISTS `RootVenue`");
        _db.execSQL("DROP TABLE IF EXISTS `Beacon`");
        _db.execSQL("DROP TABLE IF EXISTS `Venue`");
        _db.execSQL("DROP TABLE IF EXISTS `VenueCategory`");
        _db.execSQL("DROP TABLE IF EXISTS `VenueOffer`");
        _db.execSQL("DROP TABLE IF EXISTS `Level`");
        _db.execSQL("DROP TABLE IF EXISTS `NavigationGraph`");
        _db.execSQL("DROP TABLE IF EXISTS `NotificationConfig`");
        _db.execSQL("DROP TABLE IF EXISTS `CryptoV2KeyContainer`");
        // mCallbacks stays null when no callbacks were registered, hence the guard; registered
        // callbacks hear of the destructive migration only after all drops ran.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a fresh file and forwards the event to each registered
      // callback in registration order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after RoomOpenHelper has passed its identity check.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open handle in the base class before anything else, since the tracker set-up
        // and callbacks below may use the database through it.
        mDatabase = _db;
        // Sets up the invalidation tracker on this connection before user callbacks run, so the
        // tracker is ready before any callback touches the tables.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before migration steps execute; it removes full-text sync triggers, and no table
      // created here is a full-text table.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing to do after migrations; schema checking is done separately in onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each table in the file with the shape the entities expect and stops at the first
      // mismatch, returning an invalid result that RoomOpenHelper turns into an exception carrying
      // the message. Tables are checked in the order below, so a mismatch in a later table is not
      // reported while an earlier one still differs.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, declared type, notNull, position in the primary key (0 means
        // not part of it), default value and origin. Here deviceId has position 1, matching
        // PRIMARY KEY(`deviceId`); the map capacity, 3, is the column count.
        final HashMap<String, TableInfo.Column> _columnsAppRegistration = new HashMap<String, TableInfo.Column>(3);
        _columnsAppRegistration.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppRegistration.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppRegistration.put("appId", new TableInfo.Column("appId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No table in this schema declares foreign keys, so every foreign key set below is empty
        // and a file that has one fails the check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppRegistration = new HashSet<TableInfo.ForeignKey>(0);
        // An empty index set means the table must have no indexes besides the one SQLite makes for
        // the primary key.
        final HashSet<TableInfo.Index> _indicesAppRegistration = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppRegistration = new TableInfo("AppRegistration", _columnsAppRegistration, _foreignKeysAppRegistration, _indicesAppRegistration);
        // Reads the actual columns, foreign keys and indexes of the table from the open file; a
        // table that does not exist reads back with no columns and so fails the comparison.
        final TableInfo _existingAppRegistration = TableInfo.read(_db, "AppRegistration");
        // Equality covers columns by name, type affinity, notNull and primary key position, plus
        // foreign keys and indexes, so e.g. a file where accountId allows NULL is rejected here.
        if (! _infoAppRegistration.equals(_existingAppRegistration)) {
          // The message names the table and its entity class, then prints the expected and found
          // shapes so the differing field can be spotted.
          return new RoomOpenHelper.ValidationResult(false, "AppRegistration(com.brinovo.android.backspin.data.entities.AppRegistrationEntity).\n"
                  + " Expected:\n" + _infoAppRegistration + "\n"
                  + " Found:\n" + _existingAppRegistration);
        }
        final HashMap<String, TableInfo.Column> _columnsAsset = new HashMap<String, TableInfo.Column>(7);
        _columnsAsset.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset.put("rootVenueId", new TableInfo.Column("rootVenueId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset.put("externalId", new TableInfo.Column("externalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset.put("position", new TableInfo.Column("position", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsset.put("customFields", new TableInfo.Column("customFields", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAsset = new HashSet<TableInfo.ForeignKey>(0);
        // Capacity 1 for the one index. The index entry lists uniqueness, columns and sort orders;
        // ASC matches the CREATE INDEX, which gives no order and so sorts ascending.
        final HashSet<TableInfo.Index> _indicesAsset = new HashSet<TableInfo.Index>(1);
        _indicesAsset.add(new TableInfo.Index("index_Asset_externalId", false, Arrays.asList("externalId"), Arrays.asList("ASC")));
        final TableInfo _infoAsset = new TableInfo("Asset", _columnsAsset, _foreignKeysAsset, _indicesAsset);
        final TableInfo _existingAsset = TableInfo.read(_db, "Asset");
        if (! _infoAsset.equals(_existingAsset)) {
          return new RoomOpenHelper.ValidationResult(false, "Asset(com.brinovo.android.backspin.data.entities.AssetEntity).\n"
                  + " Expected:\n" + _infoAsset + "\n"
                  + " Found:\n" + _existingAsset);
        }
        // Five columns, no indexes; id is a TEXT primary key at position 1.
        final HashMap<String, TableInfo.Column> _columnsAssetZone = new HashMap<String, TableInfo.Column>(5);
        _columnsAssetZone.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZone.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZone.put("rootVenueId", new TableInfo.Column("rootVenueId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZone.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZone.put("polygons", new TableInfo.Column("polygons", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssetZone = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssetZone = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssetZone = new TableInfo("AssetZone", _columnsAssetZone, _foreignKeysAssetZone, _indicesAssetZone);
        final TableInfo _existingAssetZone = TableInfo.read(_db, "AssetZone");
        if (! _infoAssetZone.equals(_existingAssetZone)) {
          return new RoomOpenHelper.ValidationResult(false, "AssetZone(com.brinovo.android.backspin.data.entities.AssetZoneEntity).\n"
                  + " Expected:\n" + _infoAssetZone + "\n"
                  + " Found:\n" + _existingAssetZone);
        }
        // id is checked as INTEGER primary key at position 1; the AUTOINCREMENT keyword itself is
        // not part of this comparison.
        final HashMap<String, TableInfo.Column> _columnsAssetZoneAlarm = new HashMap<String, TableInfo.Column>(7);
        _columnsAssetZoneAlarm.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlarm.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlarm.put("assetId", new TableInfo.Column("assetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlarm.put("rootVenueId", new TableInfo.Column("rootVenueId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlarm.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlarm.put("trigger", new TableInfo.Column("trigger", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlarm.put("zones", new TableInfo.Column("zones", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssetZoneAlarm = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssetZoneAlarm = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssetZoneAlarm = new TableInfo("AssetZoneAlarm", _columnsAssetZoneAlarm, _foreignKeysAssetZoneAlarm, _indicesAssetZoneAlarm);
        final TableInfo _existingAssetZoneAlarm = TableInfo.read(_db, "AssetZoneAlarm");
        if (! _infoAssetZoneAlarm.equals(_existingAssetZoneAlarm)) {
          return new RoomOpenHelper.ValidationResult(false, "AssetZoneAlarm(com.brinovo.android.backspin.data.entities.AssetZoneAlarmEntity).\n"
                  + " Expected:\n" + _infoAssetZoneAlarm + "\n"
                  + " Found:\n" + _existingAssetZoneAlarm);
        }
        // Composite key: assetId has position 1 and trigger position 2, matching PRIMARY
        // KEY(`assetId`, `trigger`); swapping the two in the key of the file would change these
        // positions and fail the check.
        final HashMap<String, TableInfo.Column> _columnsAssetZoneAlert = new HashMap<String, TableInfo.Column>(7);
        _columnsAssetZoneAlert.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlert.put("rootVenueId", new TableInfo.Column("rootVenueId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlert.put("assetId", new TableInfo.Column("assetId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlert.put("trigger", new TableInfo.Column("trigger", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlert.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlert.put("position", new TableInfo.Column("position", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssetZoneAlert.put("zones", new TableInfo.Column("zones", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssetZoneAlert = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssetZoneAlert = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssetZoneAlert = new TableInfo("AssetZoneAlert", _columnsAssetZoneAlert, _foreignKeysAssetZoneAlert, _indicesAssetZoneAlert);
        final TableInfo _existingAssetZoneAlert = TableInfo.read(_db, "AssetZoneAlert");
        if (! _infoAssetZoneAlert.equals(_existingAssetZoneAlert)) {
          return new RoomOpenHelper.ValidationResult(false, "AssetZoneAlert(com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity).\n"
                  + " Expected:\n" + _infoAssetZoneAlert + "\n"
                  + " Found:\n" + _existingAssetZoneAlert);
        }
        // Eight columns: scopeId as key at position 1 plus seven NOT NULL text timestamps.
        final HashMap<String, TableInfo.Column> _columnsModifiedAt = new HashMap<String, TableInfo.Column>(8);
        _columnsModifiedAt.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifiedAt.put("beaconsLastModified", new TableInfo.Column("beaconsLastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifiedAt.put("levelsLastModified", new TableInfo.Column("levelsLastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifiedAt.put("navigationGraphsLastModified", new TableInfo.Column("navigationGraphsLastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifiedAt.put("notificationConfigsLastModified", new TableInfo.Column("notificationConfigsLastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifiedAt.put("venuesLastModified", new TableInfo.Column("venuesLastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifiedAt.put("venueOffersLastModified", new TableInfo.Column("venueOffersLastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsModifiedAt.put("venueCategoriesLastModified", new TableInfo.Column("venueCategoriesLastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysModifiedAt = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesModifiedAt = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoModifiedAt = new TableInfo("ModifiedAt", _columnsModifiedAt, _foreignKeysModifiedAt, _indicesModifiedAt);
        final TableInfo _existingModifiedAt = TableInfo.read(_db, "ModifiedAt");
        if (! _infoModifiedAt.equals(_existingModifiedAt)) {
          return new RoomOpenHelper.ValidationResult(false, "ModifiedAt(com.brinovo.android.backspin.data.entities.ModifiedAtEntity).\n"
                  + " Expected:\n" + _infoModifiedAt + "\n"
                  + " Found:\n" + _existingModifiedAt);
        }
        // Eleven columns and one non-unique index on ownScopeId.
        final HashMap<String, TableInfo.Column> _columnsRootVenue = new HashMap<String, TableInfo.Column>(11);
        _columnsRootVenue.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("relativeImageUrl", new TableInfo.Column("relativeImageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("relativeLogoUrl", new TableInfo.Column("relativeLogoUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("venueType", new TableInfo.Column("venueType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("ownScopeId", new TableInfo.Column("ownScopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRootVenue.put("customFields", new TableInfo.Column("customFields", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRootVenue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRootVenue = new HashSet<TableInfo.Index>(1);
        _indicesRootVenue.add(new TableInfo.Index("index_RootVenue_ownScopeId", false, Arrays.asList("ownScopeId"), Arrays.asList("ASC")));
        final TableInfo _infoRootVenue = new TableInfo("RootVenue", _columnsRootVenue, _foreignKeysRootVenue, _indicesRootVenue);
        final TableInfo _existingRootVenue = TableInfo.read(_db, "RootVenue");
        if (! _infoRootVenue.equals(_existingRootVenue)) {
          return new RoomOpenHelper.ValidationResult(false, "RootVenue(com.brinovo.android.backspin.data.entities.RootVenueEntity).\n"
                  + " Expected:\n" + _infoRootVenue + "\n"
                  + " Found:\n" + _existingRootVenue);
        }
        // Sixteen columns, matching the sixteen in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsBeacon = new HashMap<String, TableInfo.Column>(16);
        _columnsBeacon.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("major", new TableInfo.Column("major", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("levelNumber", new TableInfo.Column("levelNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("navigation", new TableInfo.Column("navigation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("proximity", new TableInfo.Column("proximity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("moving", new TableInfo.Column("moving", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("crypto", new TableInfo.Column("crypto", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false here, matching the CREATE statement where txPower is the only column
        // without NOT NULL.
        _columnsBeacon.put("txPower", new TableInfo.Column("txPower", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeacon = new HashSet<TableInfo.ForeignKey>(0);
        // Two indexes are expected. The first is marked unique, so a file with a non-unique index
        // on uuid, major and minor fails validation.
        final HashSet<TableInfo.Index> _indicesBeacon = new HashSet<TableInfo.Index>(2);
        _indicesBeacon.add(new TableInfo.Index("index_Beacon_uuid_major_minor", true, Arrays.asList("uuid", "major", "minor"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesBeacon.add(new TableInfo.Index("index_Beacon_scopeId", false, Arrays.asList("scopeId"), Arrays.asList("ASC")));
        final TableInfo _infoBeacon = new TableInfo("Beacon", _columnsBeacon, _foreignKeysBeacon, _indicesBeacon);
        final TableInfo _existingBeacon = TableInfo.read(_db, "Beacon");
        if (! _infoBeacon.equals(_existingBeacon)) {
          return new RoomOpenHelper.ValidationResult(false, "Beacon(com.brinovo.android.backspin.data.entities.BeaconEntity).\n"
                  + " Expected:\n" + _infoBeacon + "\n"
                  + " Found:\n" + _existingBeacon);
        }
        // Thirteen columns; identity is TEXT NOT NULL and not part of the key.
        final HashMap<String, TableInfo.Column> _columnsVenue = new HashMap<String, TableInfo.Column>(13);
        _columnsVenue.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("identity", new TableInfo.Column("identity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("relativeImageUrl", new TableInfo.Column("relativeImageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("relativeLogoUrl", new TableInfo.Column("relativeLogoUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("venueType", new TableInfo.Column("venueType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("venueLocations", new TableInfo.Column("venueLocations", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("categories", new TableInfo.Column("categories", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("customFields", new TableInfo.Column("customFields", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVenue = new HashSet<TableInfo.ForeignKey>(0);
        // Both scopeId indexes must be present; a file missing either one fails validation.
        final HashSet<TableInfo.Index> _indicesVenue = new HashSet<TableInfo.Index>(2);
        _indicesVenue.add(new TableInfo.Index("index_Venue_scopeId_venueType", false, Arrays.asList("scopeId", "venueType"), Arrays.asList("ASC", "ASC")));
        _indicesVenue.add(new TableInfo.Index("index_Venue_scopeId", false, Arrays.asList("scopeId"), Arrays.asList("ASC")));
        final TableInfo _infoVenue = new TableInfo("Venue", _columnsVenue, _foreignKeysVenue, _indicesVenue);
        final TableInfo _existingVenue = TableInfo.read(_db, "Venue");
        if (! _infoVenue.equals(_existingVenue)) {
          return new RoomOpenHelper.ValidationResult(false, "Venue(com.brinovo.android.backspin.data.entities.VenueEntity).\n"
                  + " Expected:\n" + _infoVenue + "\n"
                  + " Found:\n" + _existingVenue);
        }
        // Eight columns with one non-unique index on scopeId.
        final HashMap<String, TableInfo.Column> _columnsVenueCategory = new HashMap<String, TableInfo.Column>(8);
        _columnsVenueCategory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueCategory.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueCategory.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueCategory.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueCategory.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueCategory.put("relativeImageUrl", new TableInfo.Column("relativeImageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueCategory.put("relativeLogoUrl", new TableInfo.Column("relativeLogoUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueCategory.put("venues", new TableInfo.Column("venues", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVenueCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVenueCategory = new HashSet<TableInfo.Index>(1);
        _indicesVenueCategory.add(new TableInfo.Index("index_VenueCategory_scopeId", false, Arrays.asList("scopeId"), Arrays.asList("ASC")));
        final TableInfo _infoVenueCategory = new TableInfo("VenueCategory", _columnsVenueCategory, _foreignKeysVenueCategory, _indicesVenueCategory);
        final TableInfo _existingVenueCategory = TableInfo.read(_db, "VenueCategory");
        if (! _infoVenueCategory.equals(_existingVenueCategory)) {
          return new RoomOpenHelper.ValidationResult(false, "VenueCategory(com.brinovo.android.backspin.data.entities.VenueCategoryEntity).\n"
                  + " Expected:\n" + _infoVenueCategory + "\n"
                  + " Found:\n" + _existingVenueCategory);
        }
        // Twelve columns with one non-unique index on scopeId.
        final HashMap<String, TableInfo.Column> _columnsVenueOffer = new HashMap<String, TableInfo.Column>(12);
        _columnsVenueOffer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("relativeImageUrl", new TableInfo.Column("relativeImageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("offerType", new TableInfo.Column("offerType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("activeFrom", new TableInfo.Column("activeFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("activeUntil", new TableInfo.Column("activeUntil", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("venues", new TableInfo.Column("venues", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenueOffer.put("customFields", new TableInfo.Column("customFields", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVenueOffer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVenueOffer = new HashSet<TableInfo.Index>(1);
        _indicesVenueOffer.add(new TableInfo.Index("index_VenueOffer_scopeId", false, Arrays.asList("scopeId"), Arrays.asList("ASC")));
        final TableInfo _infoVenueOffer = new TableInfo("VenueOffer", _columnsVenueOffer, _foreignKeysVenueOffer, _indicesVenueOffer);
        final TableInfo _existingVenueOffer = TableInfo.read(_db, "VenueOffer");
        if (! _infoVenueOffer.equals(_existingVenueOffer)) {
          return new RoomOpenHelper.ValidationResult(false, "VenueOffer(com.brinovo.android.backspin.data.entities.VenueOfferEntity).\n"
                  + " Expected:\n" + _infoVenueOffer + "\n"
                  + " Found:\n" + _existingVenueOffer);
        }
        // Eighteen columns: six level fields that must be NOT NULL and twelve plan_ fields that
        // must be nullable.
        final HashMap<String, TableInfo.Column> _columnsLevel = new HashMap<String, TableInfo.Column>(18);
        _columnsLevel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("levelNumber", new TableInfo.Column("levelNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("levelName", new TableInfo.Column("levelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("levelDescription", new TableInfo.Column("levelDescription", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Each plan_ column is checked with notNull false, so adding NOT NULL to any of them in a
        // migration makes the file fail validation.
        _columnsLevel.put("plan_id", new TableInfo.Column("plan_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_modifiedAt", new TableInfo.Column("plan_modifiedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_scopeId", new TableInfo.Column("plan_scopeId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_rotationInDegrees", new TableInfo.Column("plan_rotationInDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_northEastLongitude", new TableInfo.Column("plan_northEastLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_northEastLatitude", new TableInfo.Column("plan_northEastLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_southWestLongitude", new TableInfo.Column("plan_southWestLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_southWestLatitude", new TableInfo.Column("plan_southWestLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_relativeImageUrl", new TableInfo.Column("plan_relativeImageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_relativeTilesUrl", new TableInfo.Column("plan_relativeTilesUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_tilesZoomRangeMin", new TableInfo.Column("plan_tilesZoomRangeMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLevel.put("plan_tilesZoomRangeMax", new TableInfo.Column("plan_tilesZoomRangeMax", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLevel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLevel = new HashSet<TableInfo.Index>(2);
        // Unique index over (scopeId, levelNumber) plus a plain scopeId index, both ascending.
        _indicesLevel.add(new TableInfo.Index("index_Level_scopeId_levelNumber", true, Arrays.asList("scopeId", "levelNumber"), Arrays.asList("ASC", "ASC")));
        _indicesLevel.add(new TableInfo.Index("index_Level_scopeId", false, Arrays.asList("scopeId"), Arrays.asList("ASC")));
        final TableInfo _infoLevel = new TableInfo("Level", _columnsLevel, _foreignKeysLevel, _indicesLevel);
        final TableInfo _existingLevel = TableInfo.read(_db, "Level");
        if (! _infoLevel.equals(_existingLevel)) {
          return new RoomOpenHelper.ValidationResult(false, "Level(com.brinovo.android.backspin.data.entities.LevelEntity).\n"
                  + " Expected:\n" + _infoLevel + "\n"
                  + " Found:\n" + _existingLevel);
        }
        // Four columns, one non-unique index on scopeId.
        final HashMap<String, TableInfo.Column> _columnsNavigationGraph = new HashMap<String, TableInfo.Column>(4);
        _columnsNavigationGraph.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNavigationGraph.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNavigationGraph.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNavigationGraph.put("regions", new TableInfo.Column("regions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNavigationGraph = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNavigationGraph = new HashSet<TableInfo.Index>(1);
        _indicesNavigationGraph.add(new TableInfo.Index("index_NavigationGraph_scopeId", false, Arrays.asList("scopeId"), Arrays.asList("ASC")));
        final TableInfo _infoNavigationGraph = new TableInfo("NavigationGraph", _columnsNavigationGraph, _foreignKeysNavigationGraph, _indicesNavigationGraph);
        final TableInfo _existingNavigationGraph = TableInfo.read(_db, "NavigationGraph");
        if (! _infoNavigationGraph.equals(_existingNavigationGraph)) {
          return new RoomOpenHelper.ValidationResult(false, "NavigationGraph(com.brinovo.android.backspin.data.entities.NavigationGraphEntity).\n"
                  + " Expected:\n" + _infoNavigationGraph + "\n"
                  + " Found:\n" + _existingNavigationGraph);
        }
        // Capacity 22 matches the column count, all with notNull true.
        final HashMap<String, TableInfo.Column> _columnsNotificationConfig = new HashMap<String, TableInfo.Column>(22);
        _columnsNotificationConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("scopeId", new TableInfo.Column("scopeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("modifiedAt", new TableInfo.Column("modifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("activeFrom", new TableInfo.Column("activeFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("activeUntil", new TableInfo.Column("activeUntil", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("dayTimeFrom", new TableInfo.Column("dayTimeFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("dayTimeUntil", new TableInfo.Column("dayTimeUntil", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("notificationType", new TableInfo.Column("notificationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("rangeType", new TableInfo.Column("rangeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("dwellTimeInMinutes", new TableInfo.Column("dwellTimeInMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("maxNotificationsNumber", new TableInfo.Column("maxNotificationsNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("infiniteNotifications", new TableInfo.Column("infiniteNotifications", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("targetDeviceOs", new TableInfo.Column("targetDeviceOs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("triggerType", new TableInfo.Column("triggerType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("beacons", new TableInfo.Column("beacons", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("venues", new TableInfo.Column("venues", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("locations", new TableInfo.Column("locations", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("customFields", new TableInfo.Column("customFields", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationConfig.put("offer_id", new TableInfo.Column("offer_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotificationConfig = new HashSet<TableInfo.Index>(1);
        _indicesNotificationConfig.add(new TableInfo.Index("index_NotificationConfig_scopeId", false, Arrays.asList("scopeId"), Arrays.asList("ASC")));
        final TableInfo _infoNotificationConfig = new TableInfo("NotificationConfig", _columnsNotificationConfig, _foreignKeysNotificationConfig, _indicesNotificationConfig);
        final TableInfo _existingNotificationConfig = TableInfo.read(_db, "NotificationConfig");
        if (! _infoNotificationConfig.equals(_existingNotificationConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "NotificationConfig(com.brinovo.android.backspin.data.entities.NotificationConfigEntity).\n"
                  + " Expected:\n" + _infoNotificationConfig + "\n"
                  + " Found:\n" + _existingNotificationConfig);
        }
        // Text key at position 1; offset and divisor are INTEGER, keys is TEXT; no indexes.
        final HashMap<String, TableInfo.Column> _columnsCryptoV2KeyContainer = new HashMap<String, TableInfo.Column>(4);
        _columnsCryptoV2KeyContainer.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCryptoV2KeyContainer.put("offset", new TableInfo.Column("offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCryptoV2KeyContainer.put("divisor", new TableInfo.Column("divisor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCryptoV2KeyContainer.put("keys", new TableInfo.Column("keys", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCryptoV2KeyContainer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCryptoV2KeyContainer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCryptoV2KeyContainer = new TableInfo("CryptoV2KeyContainer", _columnsCryptoV2KeyContainer, _foreignKeysCryptoV2KeyContainer, _indicesCryptoV2KeyContainer);
        final TableInfo _existingCryptoV2KeyContainer = TableInfo.read(_db, "CryptoV2KeyContainer");
        if (! _infoCryptoV2KeyContainer.equals(_existingCryptoV2KeyContainer)) {
          return new RoomOpenHelper.ValidationResult(false, "CryptoV2KeyContainer(com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity).\n"
                  + " Expected:\n" + _infoCryptoV2KeyContainer + "\n"
                  + " Found:\n" + _existingCryptoV2KeyContainer);
        }
        // Reached only when all fifteen tables matched; null means there is no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e82c2a758ca44ead640a596c8eff298e", "12c330f3985537e343449fa326daa39d");
    // Packs the app context, the file name from the Room configuration and the RoomOpenHelper
    // callback into the helper configuration; with a null name the platform helper opens an
    // in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the Room configuration, so the builder decides which SQLite helper
    // class actually opens the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose changes observers can watch; an observer can only name tables given
  // here.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because no table here has full-text shadow tables to map back to its main table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty because the schema defines no views, so no view depends on these tables.
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Same fifteen names as in createAllTables; room_master_table is left out, so writes to it are
    // not reported.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AppRegistration","Asset","AssetZone","AssetZoneAlarm","AssetZoneAlert","ModifiedAt","RootVenue","Beacon","Venue","VenueCategory","VenueOffer","Level","NavigationGraph","NotificationConfig","CryptoV2KeyContainer");
  }

  // Deletes every row from all fifteen tables in one transaction, then compacts the file. It keeps
  // the tables, indexes and room_master_table, so the schema hash still matches on the next open.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because the deletes and VACUUM below can take long.
    super.assertNotMainThread();
    // Opens the writable database up front, so the same handle is used for the deletes and for the
    // checkpoint and VACUUM in the finally block.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Goes through the base class rather than the raw handle so Room's own transaction handling
      // and tracker bookkeeping apply.
      super.beginTransaction();
      // No foreign keys link these tables, so the deletion order does not matter and no delete can
      // fail on a reference.
      _db.execSQL("DELETE FROM `AppRegistration`");
      _db.execSQL("DELETE FROM `Asset`");
      _db.execSQL("DELETE FROM `AssetZone`");
      _db.execSQL("DELETE FROM `AssetZoneAlarm`");
      _db.execSQL("DELETE FROM `AssetZoneAlert`");
      _db.execSQL("DELETE FROM `ModifiedAt`");
      _db.execSQL("DELETE FROM `RootVenue`");
      _db.execSQL("DELETE FROM `Beacon`");
      _db.execSQL("DELETE FROM `Venue`");
      _db.execSQL("DELETE FROM `VenueCategory`");
      _db.execSQL("DELETE FROM `VenueOffer`");
      _db.execSQL("DELETE FROM `Level`");
      _db.execSQL("DELETE FROM `NavigationGraph`");
      _db.execSQL("DELETE FROM `NotificationConfig`");
      _db.execSQL("DELETE FROM `CryptoV2KeyContainer`");
      // Marks the work to be committed; if any DELETE throws first, this is skipped and
      // endTransaction rolls all fifteen deletes back.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction even after a failure. When the caller already had a transaction open,
      // this ends only the inner one, and the deletes are kept only if the outer transaction
      // commits.
      super.endTransaction();
      // Forces a full checkpoint so write-ahead log content is moved into the main file before
      // VACUUM; the returned cursor is closed at once since only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when the caller had no outer
      // transaction open; otherwise the file is left uncompacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports; Room checks this
  // map against the converters supplied when the database was built.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Twelve entries, one per DAO accessor below; each list comes from the static
    // getRequiredConverters of that DAO class.
    _typeConvertersMap.put(AssetDao.class, AssetDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(LevelDao.class, LevelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AppRegistrationDao.class, AppRegistrationDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(RootVenueDao.class, RootVenueDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(BeaconDao.class, BeaconDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VenueDao.class, VenueDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VenueCategoryDao.class, VenueCategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VenueOfferDao.class, VenueOfferDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NotificationConfigDao.class, NotificationConfigDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NavigationGraphDao.class, NavigationGraphDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ModifiedAtDao.class, ModifiedAtDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CryptoV2KeyContainerDao.class, CryptoV2KeyContainerDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No automatic migrations are defined, so upgrades rely on migrations given in the configuration
  // or on destructive fallback through dropAllTables.
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  // Returns a new, empty set: the configuration does not need to supply any AutoMigrationSpec
  // instance for this database.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Double-checked lazy creation. The unlocked read serves the fast path, and the re-check under
  // the lock keeps two threads from each building a RootVenueDaoImpl. Every accessor locks on this, so
  // first calls to different accessors also wait for each other.
  @Override
  public RootVenueDao rootVenueDao() {
    // After the first call this returns without locking; the volatile read makes the stored
    // instance visible to other threads.
    if (_rootVenueDao != null) {
      return _rootVenueDao;
    } else {
      // Reached only while the cache is still null as seen outside the lock.
      synchronized(this) {
        // Another thread may have built the DAO between the unlocked check and taking the lock, so
        // the field is checked again.
        if(_rootVenueDao == null) {
          // The DAO is constructed with this database instance.
          _rootVenueDao = new RootVenueDaoImpl(this);
        }
        // Returns the field read while still holding the lock, which is the instance stored either
        // by this thread or by the thread that got there first.
        return _rootVenueDao;
      }
    }
  }

  // Same pattern: builds one AppRegistrationDaoImpl and returns it on every later call.
  @Override
  public AppRegistrationDao appRegistrationDao() {
    if (_appRegistrationDao != null) {
      return _appRegistrationDao;
    } else {
      synchronized(this) {
        if(_appRegistrationDao == null) {
          _appRegistrationDao = new AppRegistrationDaoImpl(this);
        }
        return _appRegistrationDao;
      }
    }
  }

  // Same pattern: a single BeaconDaoImpl instance, created on the first call.
  @Override
  public BeaconDao beaconDao() {
    if (_beaconDao != null) {
      return _beaconDao;
    } else {
      synchronized(this) {
        if(_beaconDao == null) {
          _beaconDao = new BeaconDaoImpl(this);
        }
        return _beaconDao;
      }
    }
  }

  // Same pattern: a single ModifiedAtDao_Impl instance, created on the first call.
  @Override
  public ModifiedAtDao rootScopeDao() {
    if (_rootScopeDao != null) {
      return _rootScopeDao;
    } else {
      synchronized(this) {
        if(_rootScopeDao == null) {
          _rootScopeDao = new ModifiedAtDao_Impl(this);
        }
        return _rootScopeDao;
      }
    }
  }

  // Same pattern: a single CryptoV2KeyContainerDao_Impl instance, created on the first call.
  @Override
  public CryptoV2KeyContainerDao cryptoDao() {
    if (_cryptoDao != null) {
      return _cryptoDao;
    } else {
      synchronized(this) {
        if(_cryptoDao == null) {
          _cryptoDao = new CryptoV2KeyContainerDao_Impl(this);
        }
        return _cryptoDao;
      }
    }
  }

  // Same pattern: a single AssetDaoImpl instance, created on the first call.
  @Override
  public AssetDao assetDao() {
    if (_assetDao != null) {
      return _assetDao;
    } else {
      synchronized(this) {
        if(_assetDao == null) {
          _assetDao = new AssetDaoImpl(this);
        }
        return _assetDao;
      }
    }
  }

  // Same pattern: a single LevelDao_Impl instance, created on the first call.
  @Override
  public LevelDao levelDao() {
    if (_levelDao != null) {
      return _levelDao;
    } else {
      synchronized(this) {
        if(_levelDao == null) {
          _levelDao = new LevelDao_Impl(this);
        }
        return _levelDao;
      }
    }
  }

  // Same pattern: a single VenueOfferDao_Impl instance, created on the first call.
  @Override
  public VenueOfferDao venueOfferDao() {
    if (_venueOfferDao != null) {
      return _venueOfferDao;
    } else {
      synchronized(this) {
        if(_venueOfferDao == null) {
          _venueOfferDao = new VenueOfferDao_Impl(this);
        }
        return _venueOfferDao;
      }
    }
  }

  // Same pattern: a single VenueCategoryDao_Impl instance, created on the first call.
  @Override
  public VenueCategoryDao venueCategoryDao() {
    if (_venueCategoryDao != null) {
      return _venueCategoryDao;
    } else {
      synchronized(this) {
        if(_venueCategoryDao == null) {
          _venueCategoryDao = new VenueCategoryDao_Impl(this);
        }
        return _venueCategoryDao;
      }
    }
  }

  // Same pattern: a single NotificationConfigDao_Impl instance, created on the first call.
  @Override
  public NotificationConfigDao notificationConfigDao() {
    if (_notificationConfigDao != null) {
      return _notificationConfigDao;
    } else {
      synchronized(this) {
        if(_notificationConfigDao == null) {
          _notificationConfigDao = new NotificationConfigDao_Impl(this);
        }
        return _notificationConfigDao;
      }
    }
  }

  // Same pattern: a single NavigationGraphDaoImpl instance, created on the first call.
  @Override
  public NavigationGraphDao navigationGraphDao() {
    if (_navigationGraphDao != null) {
      return _navigationGraphDao;
    } else {
      synchronized(this) {
        if(_navigationGraphDao == null) {
          _navigationGraphDao = new NavigationGraphDaoImpl(this);
        }
        return _navigationGraphDao;
      }
    }
  }

  // Same pattern: a single VenueDaoImpl instance, created on the first call.
  @Override
  public VenueDao venueDao() {
    if (_venueDao != null) {
      return _venueDao;
    } else {
      synchronized(this) {
        if(_venueDao == null) {
          _venueDao = new VenueDaoImpl(this);
        }
        return _venueDao;
      }
    }
  }
}
