/*
 * Room data access for the `Event` table, turning AnalyticsEventEntity objects into rows and back.
 * The constructor builds three reusable statement holders bound to one database:
 * insert-or-replace, delete by id, and delete everything. Each write method wraps its work in its
 * own transaction, while the read runs a pooled raw query and maps each cursor row into a new
 * entity.
 */
package eventdb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDaoImpl implements EventDao {

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<AnalyticsEventEntity> __insertionAdapterOfAnalyticsEventEntity;

    private final EntityDeletionOrUpdateAdapter<AnalyticsEventEntity> __deletionAdapterOfAnalyticsEventEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public EventDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Each bind index from 1 to 8 must match the column order in the INSERT text, so a new
        // column has to be added in both places together.
        this.__insertionAdapterOfAnalyticsEventEntity = new EntityInsertionAdapter<AnalyticsEventEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so an entity with no id yet gets a key from
                // the database. With OR REPLACE, an existing row with the same id is overwritten
                // instead of raising a conflict.
                return "INSERT OR REPLACE INTO `Event` (`id`,`timestamp`,`type`,`accountId`,`appId`,`authKey`,`serverUrl`,`event`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AnalyticsEventEntity value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.timestamp);
                if (value.type == null) stmt.bindNull(3);
                else stmt.bindString(3, value.type);
                stmt.bindLong(4, value.accountId);
                stmt.bindLong(5, value.appId);
                if (value.authKey == null) stmt.bindNull(6);
                else stmt.bindString(6, value.authKey);
                if (value.serverUrl == null) stmt.bindNull(7);
                else stmt.bindString(7, value.serverUrl);
                if (value.event == null) stmt.bindNull(8);
                else stmt.bindString(8, value.event);
            }
        };
        // Rows are matched by id alone, so only the id of each entity passed in matters.
        this.__deletionAdapterOfAnalyticsEventEntity = new EntityDeletionOrUpdateAdapter<AnalyticsEventEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Event` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AnalyticsEventEntity value) {
                stmt.bindLong(1, value.id);
            }
        };
        // Keeps one compiled statement for reuse, so every acquire must be paired with a release.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "DELETE FROM Event";
                return _query;
            }
        };
    }

    // No type converters are needed because every column is a primitive or a String.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public long insert(AnalyticsEventEntity event) {
        // Fails fast if it is called from inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            long _result = this.__insertionAdapterOfAnalyticsEventEntity.insertAndReturnId(event);
            // Without this mark, endTransaction rolls the insert back. If insertAndReturnId
            // throws, the mark is skipped and the finally block discards the row.
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<AnalyticsEventEntity> getAll() {
        String _sql = "SELECT `Event`.`id` AS `id`, `Event`.`timestamp` AS `timestamp`, `Event`.`type` AS `type`, `Event`.`accountId` AS `accountId`, `Event`.`appId` AS `appId`, `Event`.`authKey` AS `authKey`, `Event`.`serverUrl` AS `serverUrl`, `Event`.`event` AS `event` FROM Event";
        // Takes a pooled query holder with zero bind arguments, which the finally block hands
        // back.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Sizes the list up front from the row count. An empty table yields an empty list,
            // never null.
            int _elements = _cursor.getCount();
            List<AnalyticsEventEntity> _result = new ArrayList<>(_elements);
            while (_cursor.moveToNext()) {
                AnalyticsEventEntity _argument;
                // The cursor indexes 0 to 7 follow the column order of the SELECT above.
                int _argId = _cursor.getInt(0);
                long _argTimestamp = _cursor.getLong(1);
                String _argType;
                // Text columns are checked for NULL so that a null field stays null in the entity.
                if (_cursor.isNull(2)) {
                    _argType = null;
                } else {
                    _argType = _cursor.getString(2);
                }
                int _argAccountId = _cursor.getInt(3);
                int _argAppId = _cursor.getInt(4);
                String _argAuthKey;
                if (_cursor.isNull(5)) {
                    _argAuthKey = null;
                } else {
                    _argAuthKey = _cursor.getString(5);
                }
                String _argServerUrl;
                if (_cursor.isNull(6)) {
                    _argServerUrl = null;
                } else {
                    _argServerUrl = _cursor.getString(6);
                }
                String _argEvent;
                if (_cursor.isNull(7)) {
                    _argEvent = null;
                } else {
                    _argEvent = _cursor.getString(7);
                }
                _argument = new AnalyticsEventEntity(_argId, _argTimestamp, _argType, _argAccountId, _argAppId, _argAuthKey, _argServerUrl, _argEvent);
                _result.add(_argument);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // The shared statement is taken before the transaction starts and returned only after it
        // ends, even on failure.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void delete(List<AnalyticsEventEntity> events) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Runs one DELETE per entity inside the single transaction. An entity whose id matches
            // no row is passed over, and an empty list commits an empty transaction.
            this.__deletionAdapterOfAnalyticsEventEntity.handleMultiple(events);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
