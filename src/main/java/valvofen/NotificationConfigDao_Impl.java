/*
 * Implements NotificationConfigDao over a Room database, storing NotificationConfigEntity objects
 * as rows of the NotificationConfig table. The constructor prepares reusable statements once: two
 * insert adapters that differ only in conflict policy, a delete-by-id adapter, an update-by-id
 * adapter, and two shared delete statements. Writes bind the entity's 22 columns in one fixed
 * order, and list and map fields become strings through the single Converters instance. The two
 * queries run that mapping in reverse, and the offer is rebuilt from its stored id alone. Every
 * write method opens and closes its own transaction and first checks that it is not running inside
 * a suspending transaction.
 */
package valvofen;

import dao.NotificationConfigDao;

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
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity;
import com.brinovo.android.backspin.data.entities.NotificationLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class NotificationConfigDao_Impl implements NotificationConfigDao {
  /**
   * Database that every adapter and shared statement is built on; it also supplies the
   * transactions that the public methods open and close.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter with INSERT OR REPLACE, used by insertAll; a row whose id already exists is
   * replaced rather than causing a failure.
   */
  private final EntityInsertionAdapter<NotificationConfigEntity> __insertionAdapterOfNotificationConfigEntity;

  /**
   * Insert adapter with INSERT OR ABORT, used by insert; it binds the same columns as the replace
   * adapter and differs only in how an id conflict is handled.
   */
  private final EntityInsertionAdapter<NotificationConfigEntity> __insertionAdapterOfNotificationConfigEntity_1;

  /**
   * Delete adapter that matches rows by primary key only, so only the entity's id matters when it
   * is bound.
   */
  private final EntityDeletionOrUpdateAdapter<NotificationConfigEntity> __deletionAdapterOfNotificationConfigEntity;

  /**
   * Update adapter that rewrites every column of the row whose id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<NotificationConfigEntity> __updateAdapterOfNotificationConfigEntity;

  /**
   * Shared statement for deleting every row of one scope; it is taken with acquire and handed back
   * with release around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByScopeId;

  /**
   * Shared statement that empties the whole table; it is taken and handed back around each
   * deleteAll call, in the same way as the scope delete.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Single converter instance shared by all bind methods and both queries, so a list or map is
   * written and read back with the same string form.
   */
  private final Converters __converters = new Converters();

  /**
   * Builds each adapter and shared statement against the given database; they run no SQL until a
   * DAO method calls them.
   */
  public NotificationConfigDao_Impl(RoomDatabase database) {
    this.__db = database;
    // Replace-on-conflict insert; its bind method fills the 22 placeholders in the same order as
    // the column list in createQuery.
    this.__insertionAdapterOfNotificationConfigEntity = new EntityInsertionAdapter<NotificationConfigEntity>(database) {
      @Override
      public String createQuery() {
        // Placeholder positions follow this column order, so index 1 is id and index 22 is
        // offer_id; adding or moving a column means changing the index of every later bind call in
        // all three binding adapters.
        return "INSERT OR REPLACE INTO `NotificationConfig` (`id`,`scopeId`,`modifiedAt`,`title`,`message`,`activeFrom`,`activeUntil`,`dayTimeFrom`,`dayTimeUntil`,`notificationType`,`rangeType`,`dwellTimeInMinutes`,`duration`,`maxNotificationsNumber`,`infiniteNotifications`,`targetDeviceOs`,`triggerType`,`beacons`,`venues`,`locations`,`customFields`,`offer_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationConfigEntity value) {
        // id and scopeId are primitive ints and are bound straight as longs, so they are never
        // NULL in the row.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        // Each nullable string follows the same pattern: a null field is bound as SQL NULL and any
        // other value as text. The queries turn NULL back into null, so a null title stays null
        // after a round trip.
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.message == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.message);
        }
        if (value.activeFrom == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.activeFrom);
        }
        if (value.activeUntil == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.activeUntil);
        }
        if (value.dayTimeFrom == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.dayTimeFrom);
        }
        if (value.dayTimeUntil == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.dayTimeUntil);
        }
        if (value.notificationType == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.notificationType);
        }
        if (value.rangeType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.rangeType);
        }
        // Primitive int counters are bound directly; a value of 0 is stored as 0, not NULL.
        stmt.bindLong(12, value.dwellTimeInMinutes);
        stmt.bindLong(13, value.duration);
        stmt.bindLong(14, value.maxNotificationsNumber);
        // The boolean is stored as the integer 1 or 0. The readers treat any nonzero value as
        // true, so 1 becomes true and 0 becomes false.
        final int _tmp = value.infiniteNotifications ? 1 : 0;
        stmt.bindLong(15, _tmp);
        if (value.targetDeviceOs == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.targetDeviceOs);
        }
        if (value.triggerType == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.triggerType);
        }
        // Beacons are stored as one string made by the shared converter. If the converter returns
        // null, for example because the field itself is null, the column gets NULL.
        final String _tmp_1 = __converters.fromLinks(value.beacons);
        if (_tmp_1 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_1);
        }
        // Venues use the same converter as beacons, so both columns have the same text form and
        // are read back with linksFromString.
        final String _tmp_2 = __converters.fromLinks(value.venues);
        if (_tmp_2 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_2);
        }
        // Locations are stored as one string from the converter; a null result is stored as NULL.
        final String _tmp_3 = __converters.fromNotificationLocation(value.locations);
        if (_tmp_3 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_3);
        }
        // Custom fields are stored as one string from the converter; a null result is stored as
        // NULL.
        final String _tmp_4 = __converters.fromHashMap(value.customFields);
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        // Only the offer's id is stored. An offer with id 7 writes 7 to offer_id, and a null offer
        // writes NULL. Any other data on the LinkEntity is not kept and is absent when the row is
        // read back.
        if (value.offer != null) {
          stmt.bindLong(22, value.offer.id);
        } else {
          stmt.bindNull(22);
        }
      }
    };
    // Abort-on-conflict insert used by the single-entity insert; its bind body matches the replace
    // adapter index for index and has to stay in step with it.
    this.__insertionAdapterOfNotificationConfigEntity_1 = new EntityInsertionAdapter<NotificationConfigEntity>(database) {
      @Override
      public String createQuery() {
        // OR ABORT makes a clash on an existing id fail the statement and raise an exception
        // instead of overwriting the stored row.
        return "INSERT OR ABORT INTO `NotificationConfig` (`id`,`scopeId`,`modifiedAt`,`title`,`message`,`activeFrom`,`activeUntil`,`dayTimeFrom`,`dayTimeUntil`,`notificationType`,`rangeType`,`dwellTimeInMinutes`,`duration`,`maxNotificationsNumber`,`infiniteNotifications`,`targetDeviceOs`,`triggerType`,`beacons`,`venues`,`locations`,`customFields`,`offer_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationConfigEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.message == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.message);
        }
        if (value.activeFrom == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.activeFrom);
        }
        if (value.activeUntil == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.activeUntil);
        }
        if (value.dayTimeFrom == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.dayTimeFrom);
        }
        if (value.dayTimeUntil == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.dayTimeUntil);
        }
        if (value.notificationType == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.notificationType);
        }
        if (value.rangeType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.rangeType);
        }
        stmt.bindLong(12, value.dwellTimeInMinutes);
        stmt.bindLong(13, value.duration);
        stmt.bindLong(14, value.maxNotificationsNumber);
        final int _tmp = value.infiniteNotifications ? 1 : 0;
        stmt.bindLong(15, _tmp);
        if (value.targetDeviceOs == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.targetDeviceOs);
        }
        if (value.triggerType == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.triggerType);
        }
        final String _tmp_1 = __converters.fromLinks(value.beacons);
        if (_tmp_1 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_1);
        }
        final String _tmp_2 = __converters.fromLinks(value.venues);
        if (_tmp_2 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_2);
        }
        final String _tmp_3 = __converters.fromNotificationLocation(value.locations);
        if (_tmp_3 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_3);
        }
        final String _tmp_4 = __converters.fromHashMap(value.customFields);
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        if (value.offer != null) {
          stmt.bindLong(22, value.offer.id);
        } else {
          stmt.bindNull(22);
        }
      }
    };
    // Deletes by primary key; a call whose id matches no row changes nothing.
    this.__deletionAdapterOfNotificationConfigEntity = new EntityDeletionOrUpdateAdapter<NotificationConfigEntity>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `NotificationConfig` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationConfigEntity value) {
        // The single placeholder is the WHERE id, so the entity's other fields play no part in
        // which row is deleted.
        stmt.bindLong(1, value.id);
      }
    };
    // Update adapter: placeholders 1 to 22 set the columns in insert order, and placeholder 23
    // selects the row.
    this.__updateAdapterOfNotificationConfigEntity = new EntityDeletionOrUpdateAdapter<NotificationConfigEntity>(database) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure, such as moving a row onto an id that is taken, fail
        // the statement instead of replacing the other row.
        return "UPDATE OR ABORT `NotificationConfig` SET `id` = ?,`scopeId` = ?,`modifiedAt` = ?,`title` = ?,`message` = ?,`activeFrom` = ?,`activeUntil` = ?,`dayTimeFrom` = ?,`dayTimeUntil` = ?,`notificationType` = ?,`rangeType` = ?,`dwellTimeInMinutes` = ?,`duration` = ?,`maxNotificationsNumber` = ?,`infiniteNotifications` = ?,`targetDeviceOs` = ?,`triggerType` = ?,`beacons` = ?,`venues` = ?,`locations` = ?,`customFields` = ?,`offer_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationConfigEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.scopeId);
        if (value.modifiedAt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.modifiedAt);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.message == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.message);
        }
        if (value.activeFrom == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.activeFrom);
        }
        if (value.activeUntil == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.activeUntil);
        }
        if (value.dayTimeFrom == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.dayTimeFrom);
        }
        if (value.dayTimeUntil == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.dayTimeUntil);
        }
        if (value.notificationType == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.notificationType);
        }
        if (value.rangeType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.rangeType);
        }
        stmt.bindLong(12, value.dwellTimeInMinutes);
        stmt.bindLong(13, value.duration);
        stmt.bindLong(14, value.maxNotificationsNumber);
        final int _tmp = value.infiniteNotifications ? 1 : 0;
        stmt.bindLong(15, _tmp);
        if (value.targetDeviceOs == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.targetDeviceOs);
        }
        if (value.triggerType == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.triggerType);
        }
        final String _tmp_1 = __converters.fromLinks(value.beacons);
        if (_tmp_1 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_1);
        }
        final String _tmp_2 = __converters.fromLinks(value.venues);
        if (_tmp_2 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_2);
        }
        final String _tmp_3 = __converters.fromNotificationLocation(value.locations);
        if (_tmp_3 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_3);
        }
        final String _tmp_4 = __converters.fromHashMap(value.customFields);
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        if (value.offer != null) {
          stmt.bindLong(22, value.offer.id);
        } else {
          stmt.bindNull(22);
        }
        // The WHERE placeholder gets the same id as the SET clause, so an update rewrites the row
        // whose id matches the entity and never moves it to another key.
        stmt.bindLong(23, value.id);
      }
    };
    // Scope delete statement, created once and reused; the scope value is bound again on every
    // call.
    this.__preparedStmtOfDeleteByScopeId = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NotificationConfig WHERE scopeId = ?";
        return _query;
      }
    };
    // Unconditional delete of every row; it has no parameters, so nothing is bound before it runs.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NotificationConfig";
        return _query;
      }
    };
  }

  /**
   * Stores the whole list with replace-on-conflict inside one transaction and returns one row id
   * per entity, in list order. If any insert throws, the success flag is never set and
   * endTransaction rolls back the rows already written.
   */
  @Override
  public long[] insertAll(final List<NotificationConfigEntity> notificationConfigEntities) {
    // Fails fast if this blocking call is made inside a suspending transaction, before any
    // transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The array's length matches the list size, so an empty list gives an empty array and writes
      // nothing.
      long[] _result = __insertionAdapterOfNotificationConfigEntity.insertAndReturnIdsArray(notificationConfigEntities);
      // Marks the transaction successful only after every row is written; endTransaction in the
      // finally block commits if this ran and rolls back if it did not.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row with the given scopeId inside its own transaction; if no row has that scope,
   * nothing changes and no error is raised.
   */
  @Override
  public void deleteByScopeId(final int scopeId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction opens and is released only in the
    // finally block, after the transaction has ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByScopeId.acquire();
    int _argIndex = 1;
    // The scope id is bound at the single placeholder, index 1, each time, so a value left from an
    // earlier call does not matter.
    _stmt.bindLong(_argIndex, scopeId);
    __db.beginTransaction();
    try {
      // The count of deleted rows that this call returns is discarded, so callers cannot tell how
      // many rows were removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs even when the delete throws, so the shared statement can be used again on the
      // next call.
      __preparedStmtOfDeleteByScopeId.release(_stmt);
    }
  }

  /**
   * Returns every row with the given scopeId, rebuilt as entities in cursor order; no match gives
   * an empty list, never null. The read runs without an explicit transaction.
   */
  @Override
  public List<NotificationConfigEntity> getByScopeId(final int scopeId) {
    final String _sql = "SELECT * FROM NotificationConfig WHERE scopeId = ?";
    // Takes a pooled query object with one argument slot; the finally block releases it back to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    // Runs the query and walks the cursor directly; the false flag asks DBUtil not to copy the
    // cursor first, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop; a missing column throws at once
      // rather than partway through the rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfActiveFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "activeFrom");
      final int _cursorIndexOfActiveUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "activeUntil");
      final int _cursorIndexOfDayTimeFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "dayTimeFrom");
      final int _cursorIndexOfDayTimeUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "dayTimeUntil");
      final int _cursorIndexOfNotificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationType");
      final int _cursorIndexOfRangeType = CursorUtil.getColumnIndexOrThrow(_cursor, "rangeType");
      final int _cursorIndexOfDwellTimeInMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "dwellTimeInMinutes");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfMaxNotificationsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "maxNotificationsNumber");
      final int _cursorIndexOfInfiniteNotifications = CursorUtil.getColumnIndexOrThrow(_cursor, "infiniteNotifications");
      final int _cursorIndexOfTargetDeviceOs = CursorUtil.getColumnIndexOrThrow(_cursor, "targetDeviceOs");
      final int _cursorIndexOfTriggerType = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerType");
      final int _cursorIndexOfBeacons = CursorUtil.getColumnIndexOrThrow(_cursor, "beacons");
      final int _cursorIndexOfVenues = CursorUtil.getColumnIndexOrThrow(_cursor, "venues");
      final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
      final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
      // offer_id is the column that holds the nested offer's id; its index is used below to
      // rebuild the offer.
      final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "offer_id");
      // The list is sized to the cursor's row count, so it never has to grow while rows are added.
      final List<NotificationConfigEntity> _result = new ArrayList<NotificationConfigEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final NotificationConfigEntity _item;
        final int _tmpId;
        // The id is read as an int even though it was bound as a long, so a stored value outside
        // the int range would not read back unchanged.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpScopeId;
        _tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
        final String _tmpModifiedAt;
        // A NULL column is turned back into null before the string is read, which undoes the NULL
        // binding used on writes.
        if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
          _tmpModifiedAt = null;
        } else {
          _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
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
        final String _tmpDayTimeFrom;
        if (_cursor.isNull(_cursorIndexOfDayTimeFrom)) {
          _tmpDayTimeFrom = null;
        } else {
          _tmpDayTimeFrom = _cursor.getString(_cursorIndexOfDayTimeFrom);
        }
        final String _tmpDayTimeUntil;
        if (_cursor.isNull(_cursorIndexOfDayTimeUntil)) {
          _tmpDayTimeUntil = null;
        } else {
          _tmpDayTimeUntil = _cursor.getString(_cursorIndexOfDayTimeUntil);
        }
        final String _tmpNotificationType;
        if (_cursor.isNull(_cursorIndexOfNotificationType)) {
          _tmpNotificationType = null;
        } else {
          _tmpNotificationType = _cursor.getString(_cursorIndexOfNotificationType);
        }
        final String _tmpRangeType;
        if (_cursor.isNull(_cursorIndexOfRangeType)) {
          _tmpRangeType = null;
        } else {
          _tmpRangeType = _cursor.getString(_cursorIndexOfRangeType);
        }
        final int _tmpDwellTimeInMinutes;
        _tmpDwellTimeInMinutes = _cursor.getInt(_cursorIndexOfDwellTimeInMinutes);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final int _tmpMaxNotificationsNumber;
        _tmpMaxNotificationsNumber = _cursor.getInt(_cursorIndexOfMaxNotificationsNumber);
        final boolean _tmpInfiniteNotifications;
        final int _tmp;
        // Any nonzero integer becomes true, so the check does not depend on the column holding
        // exactly 1.
        _tmp = _cursor.getInt(_cursorIndexOfInfiniteNotifications);
        _tmpInfiniteNotifications = _tmp != 0;
        final String _tmpTargetDeviceOs;
        if (_cursor.isNull(_cursorIndexOfTargetDeviceOs)) {
          _tmpTargetDeviceOs = null;
        } else {
          _tmpTargetDeviceOs = _cursor.getString(_cursorIndexOfTargetDeviceOs);
        }
        final String _tmpTriggerType;
        if (_cursor.isNull(_cursorIndexOfTriggerType)) {
          _tmpTriggerType = null;
        } else {
          _tmpTriggerType = _cursor.getString(_cursorIndexOfTriggerType);
        }
        final List<LinkEntity> _tmpBeacons;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfBeacons)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfBeacons);
        }
        // The raw string, or null for a NULL column, goes to the converter; what comes back for
        // null depends on Converters.linksFromString.
        _tmpBeacons = __converters.linksFromString(_tmp_1);
        final List<LinkEntity> _tmpVenues;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVenues)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVenues);
        }
        _tmpVenues = __converters.linksFromString(_tmp_2);
        final List<NotificationLocation> _tmpLocations;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfLocations)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfLocations);
        }
        // Locations are rebuilt by the converter that reverses fromNotificationLocation, from the
        // stored string or null.
        _tmpLocations = __converters.notificationLocationFromString(_tmp_3);
        final HashMap<String, String> _tmpCustomFields;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCustomFields)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCustomFields);
        }
        // Custom fields are rebuilt by hashMapFromString, from the stored string or null.
        _tmpCustomFields = __converters.hashMapFromString(_tmp_4);
        final LinkEntity _tmpOffer;
        // A NULL offer_id gives a null offer; otherwise a new LinkEntity is built holding only the
        // stored id, so an offer written with id 7 reads back as LinkEntity(7).
        if (!(_cursor.isNull(_cursorIndexOfId_1))) {
          final int _tmpId_1;
          _tmpId_1 = _cursor.getInt(_cursorIndexOfId_1);
          _tmpOffer = new LinkEntity(_tmpId_1);
        }  else  {
          _tmpOffer = null;
        }
        // The constructor's argument order differs from the column order: the offer comes before
        // locations and customFields. Swapping arguments of the same type here would compile but
        // mix up fields.
        _item = new NotificationConfigEntity(_tmpId,_tmpScopeId,_tmpModifiedAt,_tmpTitle,_tmpMessage,_tmpActiveFrom,_tmpActiveUntil,_tmpDayTimeFrom,_tmpDayTimeUntil,_tmpNotificationType,_tmpRangeType,_tmpDwellTimeInMinutes,_tmpDuration,_tmpMaxNotificationsNumber,_tmpInfiniteNotifications,_tmpTargetDeviceOs,_tmpTriggerType,_tmpBeacons,_tmpVenues,_tmpOffer,_tmpLocations,_tmpCustomFields);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are freed in the finally block, so a converter
      // exception partway through still does not leave them open.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one row by primary key and returns null when no row has that id.
   */
  @Override
  public NotificationConfigEntity getById(final int notificationConfigId) {
    final String _sql = "SELECT * FROM NotificationConfig WHERE id = ?";
    // Pooled one-argument query; the id is bound at index 1 before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, notificationConfigId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfActiveFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "activeFrom");
      final int _cursorIndexOfActiveUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "activeUntil");
      final int _cursorIndexOfDayTimeFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "dayTimeFrom");
      final int _cursorIndexOfDayTimeUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "dayTimeUntil");
      final int _cursorIndexOfNotificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationType");
      final int _cursorIndexOfRangeType = CursorUtil.getColumnIndexOrThrow(_cursor, "rangeType");
      final int _cursorIndexOfDwellTimeInMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "dwellTimeInMinutes");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfMaxNotificationsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "maxNotificationsNumber");
      final int _cursorIndexOfInfiniteNotifications = CursorUtil.getColumnIndexOrThrow(_cursor, "infiniteNotifications");
      final int _cursorIndexOfTargetDeviceOs = CursorUtil.getColumnIndexOrThrow(_cursor, "targetDeviceOs");
      final int _cursorIndexOfTriggerType = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerType");
      final int _cursorIndexOfBeacons = CursorUtil.getColumnIndexOrThrow(_cursor, "beacons");
      final int _cursorIndexOfVenues = CursorUtil.getColumnIndexOrThrow(_cursor, "venues");
      final int _cursorIndexOfLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "locations");
      final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "customFields");
      final int _cursorIndexOfId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "offer_id");
      final NotificationConfigEntity _result;
      // Only the first row is read; any further rows in the cursor are ignored.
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
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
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
        final String _tmpDayTimeFrom;
        if (_cursor.isNull(_cursorIndexOfDayTimeFrom)) {
          _tmpDayTimeFrom = null;
        } else {
          _tmpDayTimeFrom = _cursor.getString(_cursorIndexOfDayTimeFrom);
        }
        final String _tmpDayTimeUntil;
        if (_cursor.isNull(_cursorIndexOfDayTimeUntil)) {
          _tmpDayTimeUntil = null;
        } else {
          _tmpDayTimeUntil = _cursor.getString(_cursorIndexOfDayTimeUntil);
        }
        final String _tmpNotificationType;
        if (_cursor.isNull(_cursorIndexOfNotificationType)) {
          _tmpNotificationType = null;
        } else {
          _tmpNotificationType = _cursor.getString(_cursorIndexOfNotificationType);
        }
        final String _tmpRangeType;
        if (_cursor.isNull(_cursorIndexOfRangeType)) {
          _tmpRangeType = null;
        } else {
          _tmpRangeType = _cursor.getString(_cursorIndexOfRangeType);
        }
        final int _tmpDwellTimeInMinutes;
        _tmpDwellTimeInMinutes = _cursor.getInt(_cursorIndexOfDwellTimeInMinutes);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final int _tmpMaxNotificationsNumber;
        _tmpMaxNotificationsNumber = _cursor.getInt(_cursorIndexOfMaxNotificationsNumber);
        final boolean _tmpInfiniteNotifications;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfInfiniteNotifications);
        _tmpInfiniteNotifications = _tmp != 0;
        final String _tmpTargetDeviceOs;
        if (_cursor.isNull(_cursorIndexOfTargetDeviceOs)) {
          _tmpTargetDeviceOs = null;
        } else {
          _tmpTargetDeviceOs = _cursor.getString(_cursorIndexOfTargetDeviceOs);
        }
        final String _tmpTriggerType;
        if (_cursor.isNull(_cursorIndexOfTriggerType)) {
          _tmpTriggerType = null;
        } else {
          _tmpTriggerType = _cursor.getString(_cursorIndexOfTriggerType);
        }
        final List<LinkEntity> _tmpBeacons;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfBeacons)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfBeacons);
        }
        _tmpBeacons = __converters.linksFromString(_tmp_1);
        final List<LinkEntity> _tmpVenues;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVenues)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVenues);
        }
        _tmpVenues = __converters.linksFromString(_tmp_2);
        final List<NotificationLocation> _tmpLocations;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfLocations)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfLocations);
        }
        _tmpLocations = __converters.notificationLocationFromString(_tmp_3);
        final HashMap<String, String> _tmpCustomFields;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCustomFields)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCustomFields);
        }
        _tmpCustomFields = __converters.hashMapFromString(_tmp_4);
        final LinkEntity _tmpOffer;
        // The offer is rebuilt from offer_id exactly as in getByScopeId: NULL gives null, and any
        // other value gives a LinkEntity holding only that id.
        if (!(_cursor.isNull(_cursorIndexOfId_1))) {
          final int _tmpId_1;
          _tmpId_1 = _cursor.getInt(_cursorIndexOfId_1);
          _tmpOffer = new LinkEntity(_tmpId_1);
        }  else  {
          _tmpOffer = null;
        }
        _result = new NotificationConfigEntity(_tmpId,_tmpScopeId,_tmpModifiedAt,_tmpTitle,_tmpMessage,_tmpActiveFrom,_tmpActiveUntil,_tmpDayTimeFrom,_tmpDayTimeUntil,_tmpNotificationType,_tmpRangeType,_tmpDwellTimeInMinutes,_tmpDuration,_tmpMaxNotificationsNumber,_tmpInfiniteNotifications,_tmpTargetDeviceOs,_tmpTriggerType,_tmpBeacons,_tmpVenues,_tmpOffer,_tmpLocations,_tmpCustomFields);
      } else {
        // An empty cursor means no row has this id, so the method returns null instead of
        // throwing.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the query are freed whether or not a row was found or an exception was
      // raised.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empties the table inside one transaction; on an exception, endTransaction rolls back and the
   * rows stay.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared delete statement is acquired before the transaction and released in the finally
    // block after it ends, as in deleteByScopeId.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns an empty list, so this class reports no converter classes from this method even though
   * it builds a Converters instance itself.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Single insert of EntityDao, through the abort adapter, so an existing id is not replaced.
  @Override
  public long insert(final NotificationConfigEntity entity) {
    // Same guard as the other writes: a blocking insert inside a suspending transaction fails
    // before a transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id. If the id is already taken, the abort policy makes this throw,
      // setTransactionSuccessful is skipped and the transaction is rolled back.
      final long _result = __insertionAdapterOfNotificationConfigEntity_1.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
