/*
 * Room-backed data access for the ModifiedAt table, which holds one row per integer scopeId with
 * seven nullable text columns, one per kind of content (beacons, levels, navigation graphs,
 * notification configs, venues, venue offers, venue categories). The constructor builds reusable
 * statements: insert adapters with REPLACE, ABORT and IGNORE conflict handling, key-based delete
 * and update adapters, a per-scope and an all-rows UPDATE for each column, and a DELETE of every
 * row. The insert method and each setter acquire one of these statements, bind values starting at
 * index 1, run it in a transaction and release it. Each getter instead builds a pooled query,
 * reads at most the first matching row and returns null when nothing matches. No call order is
 * required beyond having a row to update; updates for a missing scopeId change nothing and insert
 * no row.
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

import com.brinovo.android.backspin.data.entities.ModifiedAtEntity;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ModifiedAtDao_Impl implements ModifiedAtDao {
  // Database used to open transactions, compile the shared statements and run the read queries; it
  // is never replaced after construction.
  private final RoomDatabase __db;

  // Insert adapter whose SQL replaces any row that conflicts with the new one, for example one
  // with the same key.
  private final EntityInsertionAdapter<ModifiedAtEntity> __insertionAdapterOfModifiedAtEntity_1;

  // Insert adapter whose SQL aborts the statement on a constraint conflict, leaving the existing
  // row as it was.
  private final EntityInsertionAdapter<ModifiedAtEntity> __insertionAdapterOfModifiedAtEntity_2;

  // Insert adapter whose SQL skips a conflicting row instead of failing; insert uses this one, so
  // inserting an existing scope leaves its stored timestamps untouched.
  private final EntityInsertionAdapter<ModifiedAtEntity> __insertionAdapterOfModifiedAtEntity;

  // Delete adapter that matches a row by scopeId alone; no other entity field takes part.
  private final EntityDeletionOrUpdateAdapter<ModifiedAtEntity> __deletionAdapterOfModifiedAtEntity;

  // Update adapter that rewrites every column of the row whose scopeId equals the entity's
  // scopeId.
  private final EntityDeletionOrUpdateAdapter<ModifiedAtEntity> __updateAdapterOfModifiedAtEntity;

  // The fields without a suffix carry a WHERE scopeId clause and take two parameters; the matching
  // _1 fields carry no WHERE clause, so they take one parameter and change that column in every
  // row of the table.
  private final SharedSQLiteStatement __preparedStmtOfUpdateBeaconsByScope;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBeaconsByScope_1;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLevelsByScope;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLevelsByScope_1;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNavigationGraphsByScope;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNavigationGraphsByScope_1;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNotificationConfigsByScope;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNotificationConfigsByScope_1;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVenuesByScope;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVenuesByScope_1;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVenueOffersByScope;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVenueOffersByScope_1;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVenueCategoriesByScope;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVenueCategoriesByScope_1;

  // Statement that empties the whole ModifiedAt table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the statement objects; each supplies its SQL through createQuery and is compiled
  // by Room when first acquired, so constructing this class runs no SQL.
  public ModifiedAtDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfModifiedAtEntity_1 = new EntityInsertionAdapter<ModifiedAtEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ModifiedAt` (`scopeId`,`beaconsLastModified`,`levelsLastModified`,`navigationGraphsLastModified`,`notificationConfigsLastModified`,`venuesLastModified`,`venueOffersLastModified`,`venueCategoriesLastModified`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModifiedAtEntity value) {
        // Parameter indices follow the column list in the INSERT text, starting at 1. For an
        // entity with scopeId 3 and only venuesLastModified set, index 1 gets 3, index 6 gets that
        // string and indices 2 to 5, 7 and 8 get NULL.
        stmt.bindLong(1, value.scopeId);
        // SupportSQLiteStatement.bindString does not take null, so each absent timestamp is bound
        // as SQL NULL through bindNull instead.
        if (value.beaconsLastModified == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.beaconsLastModified);
        }
        if (value.levelsLastModified == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.levelsLastModified);
        }
        if (value.navigationGraphsLastModified == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.navigationGraphsLastModified);
        }
        if (value.notificationConfigsLastModified == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.notificationConfigsLastModified);
        }
        if (value.venuesLastModified == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.venuesLastModified);
        }
        if (value.venueOffersLastModified == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.venueOffersLastModified);
        }
        if (value.venueCategoriesLastModified == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.venueCategoriesLastModified);
        }
      }
    };
    // Same binding as the REPLACE adapter; only the conflict clause in the SQL differs, so a
    // duplicate row makes the insert fail with an exception instead of replacing data.
    this.__insertionAdapterOfModifiedAtEntity_2 = new EntityInsertionAdapter<ModifiedAtEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `ModifiedAt` (`scopeId`,`beaconsLastModified`,`levelsLastModified`,`navigationGraphsLastModified`,`notificationConfigsLastModified`,`venuesLastModified`,`venueOffersLastModified`,`venueCategoriesLastModified`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModifiedAtEntity value) {
        stmt.bindLong(1, value.scopeId);
        if (value.beaconsLastModified == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.beaconsLastModified);
        }
        if (value.levelsLastModified == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.levelsLastModified);
        }
        if (value.navigationGraphsLastModified == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.navigationGraphsLastModified);
        }
        if (value.notificationConfigsLastModified == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.notificationConfigsLastModified);
        }
        if (value.venuesLastModified == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.venuesLastModified);
        }
        if (value.venueOffersLastModified == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.venueOffersLastModified);
        }
        if (value.venueCategoriesLastModified == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.venueCategoriesLastModified);
        }
      }
    };
    // Same binding again; with OR IGNORE a conflicting row is dropped and the statement still
    // succeeds.
    this.__insertionAdapterOfModifiedAtEntity = new EntityInsertionAdapter<ModifiedAtEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `ModifiedAt` (`scopeId`,`beaconsLastModified`,`levelsLastModified`,`navigationGraphsLastModified`,`notificationConfigsLastModified`,`venuesLastModified`,`venueOffersLastModified`,`venueCategoriesLastModified`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModifiedAtEntity value) {
        stmt.bindLong(1, value.scopeId);
        if (value.beaconsLastModified == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.beaconsLastModified);
        }
        if (value.levelsLastModified == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.levelsLastModified);
        }
        if (value.navigationGraphsLastModified == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.navigationGraphsLastModified);
        }
        if (value.notificationConfigsLastModified == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.notificationConfigsLastModified);
        }
        if (value.venuesLastModified == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.venuesLastModified);
        }
        if (value.venueOffersLastModified == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.venueOffersLastModified);
        }
        if (value.venueCategoriesLastModified == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.venueCategoriesLastModified);
        }
      }
    };
    // Binds only the key, so the timestamp fields of the entity passed in have no effect on which
    // row is deleted.
    this.__deletionAdapterOfModifiedAtEntity = new EntityDeletionOrUpdateAdapter<ModifiedAtEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ModifiedAt` WHERE `scopeId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModifiedAtEntity value) {
        stmt.bindLong(1, value.scopeId);
      }
    };
    // UPDATE OR ABORT stops the statement if the new values break a constraint, leaving the row as
    // it was.
    this.__updateAdapterOfModifiedAtEntity = new EntityDeletionOrUpdateAdapter<ModifiedAtEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `ModifiedAt` SET `scopeId` = ?,`beaconsLastModified` = ?,`levelsLastModified` = ?,`navigationGraphsLastModified` = ?,`notificationConfigsLastModified` = ?,`venuesLastModified` = ?,`venueOffersLastModified` = ?,`venueCategoriesLastModified` = ? WHERE `scopeId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModifiedAtEntity value) {
        // Index 1 sets scopeId and index 9 selects the row; both come from value.scopeId, so the
        // key itself never changes and only the seven timestamp columns take new values.
        stmt.bindLong(1, value.scopeId);
        if (value.beaconsLastModified == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.beaconsLastModified);
        }
        if (value.levelsLastModified == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.levelsLastModified);
        }
        if (value.navigationGraphsLastModified == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.navigationGraphsLastModified);
        }
        if (value.notificationConfigsLastModified == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.notificationConfigsLastModified);
        }
        if (value.venuesLastModified == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.venuesLastModified);
        }
        if (value.venueOffersLastModified == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.venueOffersLastModified);
        }
        if (value.venueCategoriesLastModified == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.venueCategoriesLastModified);
        }
        // WHERE parameter; an entity whose scopeId has no row updates nothing.
        stmt.bindLong(9, value.scopeId);
      }
    };
    // Per-scope beacons setter: index 1 is the new value, index 2 the scopeId.
    this.__preparedStmtOfUpdateBeaconsByScope = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET beaconsLastModified = ? WHERE scopeId = ?";
        return _query;
      }
    };
    // No WHERE clause, so one call overwrites beaconsLastModified in every row, including with
    // NULL when null is passed.
    this.__preparedStmtOfUpdateBeaconsByScope_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET beaconsLastModified = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLevelsByScope = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET levelsLastModified = ? WHERE scopeId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLevelsByScope_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET levelsLastModified = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNavigationGraphsByScope = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET navigationGraphsLastModified = ? WHERE scopeId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNavigationGraphsByScope_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET navigationGraphsLastModified = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNotificationConfigsByScope = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET notificationConfigsLastModified = ? WHERE scopeId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNotificationConfigsByScope_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET notificationConfigsLastModified = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVenuesByScope = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET venuesLastModified = ? WHERE scopeId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVenuesByScope_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET venuesLastModified = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVenueOffersByScope = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET venueOffersLastModified = ? WHERE scopeId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVenueOffersByScope_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET venueOffersLastModified = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVenueCategoriesByScope = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET venueCategoriesLastModified = ? WHERE scopeId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVenueCategoriesByScope_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ModifiedAt SET venueCategoriesLastModified = ?";
        return _query;
      }
    };
    // Removes all rows, so every getter afterwards returns null for any scopeId until rows are
    // inserted again.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ModifiedAt";
        return _query;
      }
    };
  }

  // Runs the IGNORE adapter inside a transaction and returns the id Room reports for the insert; a
  // row skipped because of a conflict is not written, so existing values for that scope stay as
  // they were.
  @Override
  public long insert(ModifiedAtEntity modifiedAt) {
    // Room check that fails fast when this blocking call is made from inside a suspending
    // transaction, where it could deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfModifiedAtEntity.insertAndReturnId(modifiedAt);
      // Marks the transaction to commit; if insertAndReturnId throws, this line is skipped and
      // endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both paths so the transaction begun above is always closed, committed or rolled
      // back.
      __db.endTransaction();
    }
  }

  // Reads one column for one scope. Null comes back both when no row has this scopeId and when the
  // row stores NULL, so a caller cannot tell these two cases apart from the return value.
  @Override
  public String getVenueCategoriesLastModified(int scopeId) {
    final String _sql = "SELECT venueCategoriesLastModified FROM ModifiedAt WHERE scopeId = ?";
    // Takes a pooled query object sized for one argument; it must be returned with release, which
    // happens in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    // No transaction is opened for a single read; the false argument asks Room not to copy the
    // cursor and the null means the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first row is read; if several rows shared the same scopeId, the rest would be
      // ignored.
      if(_cursor.moveToFirst()) {
        // Index 0 is valid because the SELECT names exactly one column.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the statement returns both resources even when
      // getString throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Sets beaconsLastModified for one scope. Example: updateBeaconsLastModified(3, "v2") binds "v2"
  // at index 1 and 3 at index 2, changing only the row with scopeId 3; if there is no such row,
  // nothing is written and no row is created.
  @Override
  public void updateBeaconsLastModified(int scopeId, String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    // Reuses the one compiled statement held by the shared field; it must be handed back with
    // release before another caller can reuse that compiled instance.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBeaconsByScope.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    // Index 2 is the scopeId placeholder in the WHERE clause.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scopeId);
    // Values are bound before the transaction starts; only the execution itself runs inside it.
    __db.beginTransaction();
    try {
      // Returns the number of changed rows, which is discarded, so callers cannot learn whether
      // any row matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement is returned even when execution throws.
      __preparedStmtOfUpdateBeaconsByScope.release(_stmt);
    }
  }

  // Writes the same beacons timestamp into every row; on an empty table it changes nothing and
  // creates no row.
  @Override
  public void updateAllBeaconsLastModified(String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBeaconsByScope_1.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBeaconsByScope_1.release(_stmt);
    }
  }

  // Same pattern as the beacons setter, with the WHERE clause limiting the change to one scope's
  // levelsLastModified.
  @Override
  public void updateLevelsLastModified(int scopeId, String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLevelsByScope.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scopeId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLevelsByScope.release(_stmt);
    }
  }

  // Sets navigationGraphsLastModified for one scopeId, binding the value at index 1 and the key at
  // index 2.
  @Override
  public void updateNavigationGraphsLastModified(int scopeId, String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNavigationGraphsByScope.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scopeId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNavigationGraphsByScope.release(_stmt);
    }
  }

  // Overwrites navigationGraphsLastModified in all rows at once; passing null clears it
  // everywhere.
  @Override
  public void updateAllNavigationGraphsLastModified(String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNavigationGraphsByScope_1.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNavigationGraphsByScope_1.release(_stmt);
    }
  }

  // Sets notificationConfigsLastModified for one scopeId; a missing row is left missing.
  @Override
  public void updateNotificationConfigsLastModified(int scopeId, String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNotificationConfigsByScope.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scopeId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNotificationConfigsByScope.release(_stmt);
    }
  }

  // Overwrites notificationConfigsLastModified in every row, with no scope filter.
  @Override
  public void updateAllNotificationConfigsLastModified(String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNotificationConfigsByScope_1.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNotificationConfigsByScope_1.release(_stmt);
    }
  }

  // Loads the whole row for one scope into a ModifiedAtEntity, or returns null when no row
  // matches.
  @Override
  public ModifiedAtEntity getModifiedAt(int scopeId) {
    final String _sql = "SELECT * FROM ModifiedAt WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks up column positions by name because SELECT * does not fix their order; a missing
      // column makes this throw before any row is read.
      final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
      final int _cursorIndexOfBeaconsLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconsLastModified");
      final int _cursorIndexOfLevelsLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "levelsLastModified");
      final int _cursorIndexOfNavigationGraphsLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "navigationGraphsLastModified");
      final int _cursorIndexOfNotificationConfigsLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationConfigsLastModified");
      final int _cursorIndexOfVenuesLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "venuesLastModified");
      final int _cursorIndexOfVenueOffersLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "venueOffersLastModified");
      final int _cursorIndexOfVenueCategoriesLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "venueCategoriesLastModified");
      final ModifiedAtEntity _result;
      // An empty result skips all mapping and yields null rather than an entity with empty fields.
      if(_cursor.moveToFirst()) {
        final int _tmpScopeId;
        // scopeId is read as an int, matching the int key the DAO methods take, although the
        // adapters bind it with bindLong.
        _tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
        final String _tmpBeaconsLastModified;
        // Each text column is checked with isNull first so a stored NULL reaches the entity as a
        // Java null.
        if (_cursor.isNull(_cursorIndexOfBeaconsLastModified)) {
          _tmpBeaconsLastModified = null;
        } else {
          _tmpBeaconsLastModified = _cursor.getString(_cursorIndexOfBeaconsLastModified);
        }
        final String _tmpLevelsLastModified;
        if (_cursor.isNull(_cursorIndexOfLevelsLastModified)) {
          _tmpLevelsLastModified = null;
        } else {
          _tmpLevelsLastModified = _cursor.getString(_cursorIndexOfLevelsLastModified);
        }
        final String _tmpNavigationGraphsLastModified;
        if (_cursor.isNull(_cursorIndexOfNavigationGraphsLastModified)) {
          _tmpNavigationGraphsLastModified = null;
        } else {
          _tmpNavigationGraphsLastModified = _cursor.getString(_cursorIndexOfNavigationGraphsLastModified);
        }
        final String _tmpNotificationConfigsLastModified;
        if (_cursor.isNull(_cursorIndexOfNotificationConfigsLastModified)) {
          _tmpNotificationConfigsLastModified = null;
        } else {
          _tmpNotificationConfigsLastModified = _cursor.getString(_cursorIndexOfNotificationConfigsLastModified);
        }
        final String _tmpVenuesLastModified;
        if (_cursor.isNull(_cursorIndexOfVenuesLastModified)) {
          _tmpVenuesLastModified = null;
        } else {
          _tmpVenuesLastModified = _cursor.getString(_cursorIndexOfVenuesLastModified);
        }
        final String _tmpVenueOffersLastModified;
        if (_cursor.isNull(_cursorIndexOfVenueOffersLastModified)) {
          _tmpVenueOffersLastModified = null;
        } else {
          _tmpVenueOffersLastModified = _cursor.getString(_cursorIndexOfVenueOffersLastModified);
        }
        final String _tmpVenueCategoriesLastModified;
        if (_cursor.isNull(_cursorIndexOfVenueCategoriesLastModified)) {
          _tmpVenueCategoriesLastModified = null;
        } else {
          _tmpVenueCategoriesLastModified = _cursor.getString(_cursorIndexOfVenueCategoriesLastModified);
        }
        // Constructor arguments follow the same column order as the INSERT column list used by the
        // adapters.
        _result = new ModifiedAtEntity(_tmpScopeId,_tmpBeaconsLastModified,_tmpLevelsLastModified,_tmpNavigationGraphsLastModified,_tmpNotificationConfigsLastModified,_tmpVenuesLastModified,_tmpVenueOffersLastModified,_tmpVenueCategoriesLastModified);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads beaconsLastModified for one scope; null means either no row or a NULL column.
  @Override
  public String getBeaconsLastModified(int scopeId) {
    final String _sql = "SELECT beaconsLastModified FROM ModifiedAt WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads levelsLastModified for one scope, following the same single-column, first-row pattern as
  // the other getters.
  @Override
  public String getLevelsLastModified(int scopeId) {
    final String _sql = "SELECT levelsLastModified FROM ModifiedAt WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads navigationGraphsLastModified; the pooled query is released in finally even when the read
  // throws.
  @Override
  public String getNavigationGraphsLastModified(int scopeId) {
    final String _sql = "SELECT navigationGraphsLastModified FROM ModifiedAt WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads notificationConfigsLastModified for the given scope, or null when absent.
  @Override
  public String getNotificationConfigsLastModified(int scopeId) {
    final String _sql = "SELECT notificationConfigsLastModified FROM ModifiedAt WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads venuesLastModified; with the earlier insert example for scope 3 it returns the stored
  // string for 3 and null for scope 4, which has no row.
  @Override
  public String getVenuesLastModified(int scopeId) {
    final String _sql = "SELECT venuesLastModified FROM ModifiedAt WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads venueOffersLastModified for one scope, or null when there is no row or the column is
  // NULL.
  @Override
  public String getVenueOffersLastModified(int scopeId) {
    final String _sql = "SELECT venueOffersLastModified FROM ModifiedAt WHERE scopeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, scopeId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Writes venueOffersLastModified into every row through the statement without a WHERE clause.
  @Override
  public void updateAllVenueOffersLastModified(String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVenueOffersByScope_1.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateVenueOffersByScope_1.release(_stmt);
    }
  }

  // Sets venueCategoriesLastModified for one scope only; rows for other scopes are not touched.
  @Override
  public void updateVenueCategoriesLastModified(int scopeId, String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVenueCategoriesByScope.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scopeId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateVenueCategoriesByScope.release(_stmt);
    }
  }

  // Sets venueOffersLastModified for one scope; index 1 is the value and index 2 the key.
  @Override
  public void updateVenueOffersLastModified(int scopeId, String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVenueOffersByScope.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scopeId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateVenueOffersByScope.release(_stmt);
    }
  }

  // Sets venuesLastModified for one scope; if the scope has no row, the update changes zero rows
  // and creates nothing.
  @Override
  public void updateVenuesLastModified(int scopeId, String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVenuesByScope.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, scopeId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateVenuesByScope.release(_stmt);
    }
  }

  // Overwrites venuesLastModified in all rows, clearing it everywhere when the argument is null.
  @Override
  public void updateAllVenuesLastModified(String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVenuesByScope_1.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateVenuesByScope_1.release(_stmt);
    }
  }

  // Overwrites venueCategoriesLastModified across the whole table.
  @Override
  public void updateAllVenueCategoriesLastModified(String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVenueCategoriesByScope_1.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateVenueCategoriesByScope_1.release(_stmt);
    }
  }

  // Overwrites levelsLastModified in every row; nothing is inserted when the table is empty.
  @Override
  public void updateAllLevelsLastModified(String moreRecentModifiedAt) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLevelsByScope_1.acquire();
    int _argIndex = 1;
    if (moreRecentModifiedAt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, moreRecentModifiedAt);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLevelsByScope_1.release(_stmt);
    }
  }

  // Returns an empty list because the columns map to int and String directly, so Room needs no
  // type converters for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
