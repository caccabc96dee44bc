/*
 * Stores app registrations in the AppRegistration table, mapping each entity's device id and its
 * nested result (account id and app id) to three columns and back. The insertion adapter and the
 * shared delete statement are built once in the constructor and reused on every call. insert and
 * deleteAll each run inside their own transaction, committed only after the statement succeeds.
 * getAll reads every row by fixed column position and rebuilds entities, and every method returns
 * pooled statements in a finally block.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brinovo.android.backspin.data.entities.AppRegistrationEntity;
import com.brinovo.android.backspin.data.entities.AppRegistrationResultEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppRegistrationDaoImpl implements AppRegistrationDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<AppRegistrationEntity> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public AppRegistrationDaoImpl(RoomDatabase __db) {
    this.db = __db;
    // Conflicts are resolved with OR IGNORE, so a row that clashes with an existing key is skipped
    // rather than replacing it or throwing.
    this.insertionAdapter = new EntityInsertionAdapter<AppRegistrationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `AppRegistration` (`deviceId`,`accountId`,`appId`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppRegistrationEntity value) {
        if (value.deviceId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.deviceId);
        }
        // A null result binds NULL to both accountId and appId; getAll turns a row where both are
        // NULL back into a null result, so a missing result survives the round trip.
        final AppRegistrationResultEntity _tmpResult = value.result;
        if (_tmpResult != null) {
          stmt.bindLong(2, _tmpResult.accountId);
          stmt.bindLong(3, _tmpResult.appId);
        } else {
          stmt.bindNull(2);
          stmt.bindNull(3);
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every registration row is removed.
        final String _query = "DELETE FROM AppRegistration";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final AppRegistrationEntity appRegistration) {
    // Room's guard against running blocking database work inside a suspending transaction; it must
    // come before beginTransaction.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long _result = insertionAdapter.insertAndReturnId(appRegistration);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<AppRegistrationEntity> getAll() {
    final String _sql = "SELECT `accountId`, `appId`, `AppRegistration`.`deviceId` AS `deviceId` FROM AppRegistration";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // The false flag asks for no cursor copy and the null means no cancellation signal, so the
    // cursor reads straight from the query.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions follow the SELECT list above
      final int _cursorIndexOfAccountId = 0;
      final int _cursorIndexOfAppId = 1;
      final int _cursorIndexOfDeviceId = 2;
      // The list is sized to the row count up front; with no rows an empty list, not null, is
      // returned.
      final List<AppRegistrationEntity> _result = new ArrayList<AppRegistrationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppRegistrationEntity _item;
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final AppRegistrationResultEntity _tmpResult;
        // A result is dropped only when both columns are NULL; if just one is NULL, a result
        // object is still built from both columns.
        if (_cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfAppId)) {
          _tmpResult = null;
        } else {
          final int _tmpAccountId;
          _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
          final int _tmpAppId;
          _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
          _tmpResult = new AppRegistrationResultEntity(_tmpAccountId,_tmpAppId);
        }
        _item = new AppRegistrationEntity(_tmpDeviceId,_tmpResult);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping throws, so the query
      // object goes back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    // The statement is shared across calls, so it is acquired before the transaction and released
    // only after endTransaction.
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
}
