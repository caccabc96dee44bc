/*
 * Stores key containers in one SQLite table through a Room database. Each row holds a text id, two
 * integer columns and a list of keys that Converters turns into one string. Writes pass through
 * statement adapters whose bind methods fill the ? placeholders in the order of the column list,
 * and getKeyContainer reverses the mapping from the first row of a plain SELECT. Every bind and
 * read shares one Converters instance, so the keys text must round-trip through fromCryptoV2Keys
 * and cryptoV2KeysFromString.
 */
package valvofen;

import dao.CryptoV2KeyContainerDao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brinovo.android.backspin.data.entities.Converters;
import com.brinovo.android.backspin.data.entities.CryptoV2Key;
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity;

import java.util.Collections;
import java.util.List;

public final class CryptoV2KeyContainerDao_Impl implements CryptoV2KeyContainerDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<CryptoV2KeyContainerEntity> insertOrReplaceAdapter;

  private final EntityInsertionAdapter<CryptoV2KeyContainerEntity> insertOrAbortAdapter;

  private final EntityDeletionOrUpdateAdapter<CryptoV2KeyContainerEntity> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<CryptoV2KeyContainerEntity> updateAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * One instance serves all adapters and reads, so the keys column is always encoded and decoded
   * by the same conversion.
   */
  private final Converters converters = new Converters();

  public CryptoV2KeyContainerDao_Impl(RoomDatabase __db) {
    this.database = __db;
    this.insertOrReplaceAdapter = new EntityInsertionAdapter<CryptoV2KeyContainerEntity>(__db) {
      @Override
      public String createQuery() {
        // On a constraint conflict, OR REPLACE deletes the clashing row and writes this one
        // instead of failing.
        return "INSERT OR REPLACE INTO `CryptoV2KeyContainer` (`id`,`offset`,`divisor`,`keys`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CryptoV2KeyContainerEntity value) {
        // Placeholders are 1-based and follow the column list, so position 1 is id; a null id is
        // stored as SQL NULL.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        stmt.bindLong(2, value.offset);
        stmt.bindLong(3, value.divisor);
        // The key list is written as one string, and a null conversion result stores NULL in the
        // keys column.
        final String _tmp = converters.fromCryptoV2Keys(value.keys);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
    this.insertOrAbortAdapter = new EntityInsertionAdapter<CryptoV2KeyContainerEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a conflict fail the statement and undo its changes rather than replace
        // the existing row.
        return "INSERT OR ABORT INTO `CryptoV2KeyContainer` (`id`,`offset`,`divisor`,`keys`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CryptoV2KeyContainerEntity value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        stmt.bindLong(2, value.offset);
        stmt.bindLong(3, value.divisor);
        final String _tmp = converters.fromCryptoV2Keys(value.keys);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<CryptoV2KeyContainerEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so the other fields of the passed entity do not affect
        // which row is deleted.
        return "DELETE FROM `CryptoV2KeyContainer` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CryptoV2KeyContainerEntity value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<CryptoV2KeyContainerEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder 5 is the WHERE id, so the row is found by the entity's own id and its id
        // column is rewritten with the same value.
        return "UPDATE OR ABORT `CryptoV2KeyContainer` SET `id` = ?,`offset` = ?,`divisor` = ?,`keys` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CryptoV2KeyContainerEntity value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        stmt.bindLong(2, value.offset);
        stmt.bindLong(3, value.divisor);
        final String _tmp = converters.fromCryptoV2Keys(value.keys);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        // With a null id the WHERE clause becomes id = NULL, which SQL never treats as true, so no
        // row is updated.
        if (value.id == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.id);
        }
      }
    };
    // The shared statement is compiled once and reused, so each use must pair acquire with
    // release, as deleteAll does.
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CryptoV2KeyContainer";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public CryptoV2KeyContainerEntity getKeyContainer() {
    final String _sql = "SELECT `CryptoV2KeyContainer`.`id` AS `id`, `CryptoV2KeyContainer`.`offset` AS `offset`, `CryptoV2KeyContainer`.`divisor` AS `divisor`, `CryptoV2KeyContainer`.`keys` AS `keys` FROM CryptoV2KeyContainer";
    // The argument count is 0 because the SELECT has no placeholders to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are read by their position in the SELECT list
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfOffset = 1;
      final int _cursorIndexOfDivisor = 2;
      final int _cursorIndexOfKeys = 3;
      final CryptoV2KeyContainerEntity _result;
      // Only the first row is read, so an empty table yields null and any further rows are
      // ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final long _tmpOffset;
        _tmpOffset = _cursor.getLong(_cursorIndexOfOffset);
        final long _tmpDivisor;
        _tmpDivisor = _cursor.getLong(_cursorIndexOfDivisor);
        final String _tmpKeys;
        if (_cursor.isNull(_cursorIndexOfKeys)) {
          _tmpKeys = null;
        } else {
          _tmpKeys = _cursor.getString(_cursorIndexOfKeys);
        }
        final List<CryptoV2Key> _tmpCryptoV2Keys;
        // The entity gets the decoded list, so this value is whatever the converter returns for
        // the stored string or NULL.
        _tmpCryptoV2Keys = converters.cryptoV2KeysFromString(_tmpKeys);
        _result = new CryptoV2KeyContainerEntity(_tmpId,_tmpOffset,_tmpDivisor,_tmpCryptoV2Keys);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even if decoding throws, so the cursor is closed and the query object goes back to
      // its pool on every path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(CryptoV2KeyContainerEntity entity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the SQLite rowid of the written row; with OR REPLACE a duplicate replaces the old
      // row instead of raising an error.
      long _result = insertOrReplaceAdapter.insertAndReturnId(entity);
      // Without this call endTransaction rolls the insert back, which is also what happens when
      // the insert throws.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts and released only after it ends, so it
    // is not reused while this delete runs.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      // Removes every row; on an empty table it changes nothing and the transaction still commits.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }
}
