/*
 * Stores, lists and wipes beacon battery scans in the `BeaconScan` table through the RoomDatabase
 * given to the constructor. The constructor builds one insertion adapter and one shared delete
 * statement, which insertScans and clearScans then run inside a database transaction. getScans
 * runs a plain SELECT and maps each row back into a BeaconBatteryScanEntity. Each public method
 * first asserts that no suspending transaction is open on the calling thread.
 */
package beaconscan;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BeaconBatteryScanDaoImpl implements e.BeaconScanDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<BeaconBatteryScanEntity> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public BeaconBatteryScanDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<BeaconBatteryScanEntity>(database) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row that collides on a unique or primary key replaces the
        // stored one instead of failing, so inserting the same scan twice does not throw.
        return "INSERT OR REPLACE INTO `BeaconScan` (`uuid`,`major`,`minor`,`charge`,`utcTS`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconBatteryScanEntity value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        stmt.bindLong(2, value.getMajor());
        stmt.bindLong(3, value.getMinor());
        if (value.getCharge() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getCharge());
        }
        stmt.bindLong(5, value.getUtcTS());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM BeaconScan";
      }
    };
  }

  @Override
  public long[] insertScans(final List<BeaconBatteryScanEntity> scans) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Inserts the scans in list order and returns their row ids in the same order; if any insert
      // throws, setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
      long[] _result = this.insertionAdapter.insertAndReturnIdsArray(scans);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public List<BeaconBatteryScanEntity> getScans() {
    final String _sql = "SELECT `BeaconScan`.`uuid` AS `uuid`, `BeaconScan`.`major` AS `major`, `BeaconScan`.`minor` AS `minor`, `BeaconScan`.`charge` AS `charge`, `BeaconScan`.`utcTS` AS `utcTS` FROM BeaconScan";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    // The query takes no arguments (acquired with 0), and the cursor columns are read by index 0
    // to 4, so they must stay in the order of the SELECT list.
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final List<BeaconBatteryScanEntity> _result = new ArrayList<BeaconBatteryScanEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconBatteryScanEntity _item;
        final String _tmpUuid;
        if (_cursor.isNull(0)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(0);
        }
        final int _tmpMajor;
        _tmpMajor = _cursor.getInt(1);
        final int _tmpMinor;
        _tmpMinor = _cursor.getInt(2);
        final Integer _tmpCharge;
        // charge is nullable, so NULL is checked first and kept as null rather than being read as
        // a number.
        if (_cursor.isNull(3)) {
          _tmpCharge = null;
        } else {
          _tmpCharge = _cursor.getInt(3);
        }
        final long _tmpUtcTS;
        _tmpUtcTS = _cursor.getLong(4);
        _item = new BeaconBatteryScanEntity(_tmpUuid,_tmpMajor,_tmpMinor,_tmpCharge,_tmpUtcTS);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both run even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearScans() {
    this.database.assertNotSuspendingTransaction();
    // The shared statement is acquired once per call and handed back in finally, only after the
    // transaction has ended.
    final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAllStatement.release(_stmt);
    }
  }

  /**
   * No type converters are needed because every column maps to a String, int, Integer or long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
