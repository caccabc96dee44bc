/*
 * Stores and loads LevelEntity rows for the LevelDao interface through Room, keeping each level as
 * one row of the Level table with its optional LevelPlanEntity flattened into twelve plan_ columns
 * beside the six level columns. Writes hand an entity to an adapter or shared statement that binds
 * its fields to positional placeholders. Reads bind their arguments, resolve column indexes by
 * name once and rebuild a LevelEntity per row. Each public write method opens its own transaction
 * on the shared RoomDatabase and marks it successful only after the statement ran. Pooled
 * statements and queries are handed back in finally blocks, and bulk insert replaces clashing rows
 * while single insert aborts on them.
 */
package valvofen;

import dao.LevelDao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brinovo.android.backspin.data.entities.LevelEntity;
import com.brinovo.android.backspin.data.entities.LevelPlanEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All adapters and shared statements are built once in the constructor against the same database,
 * so each call reuses them instead of creating new ones.
 */
public final class LevelDao_Impl implements LevelDao {
    /**
     * Database whose connection and transaction state every method uses; each adapter and shared
     * statement below is created against it.
     */
    private final RoomDatabase __db;

    /**
     * Adapter used by insertAll; its INSERT OR REPLACE statement makes a row that clashes with a
     * stored one on a uniqueness constraint replace that row instead of failing.
     */
    private final EntityInsertionAdapter<LevelEntity> __insertionAdapterOfLevelEntity;

    /**
     * Adapter used by insert; it binds the same columns as the one above but uses INSERT OR ABORT,
     * so a constraint clash throws and the caller's transaction is rolled back.
     */
    private final EntityInsertionAdapter<LevelEntity> __insertionAdapterOfLevelEntity_1;

    /**
     * Deletes one row matched by id; only the entity's id is bound and all other fields are
     * ignored.
     */
    private final EntityDeletionOrUpdateAdapter<LevelEntity> __deletionAdapterOfLevelEntity;

    /**
     * Rewrites every column of the row whose id matches the entity's id; its statement has
     * nineteen placeholders because the id appears both in SET and in WHERE.
     */
    private final EntityDeletionOrUpdateAdapter<LevelEntity> __updateAdapterOfLevelEntity;

    /**
     * Shared statement bound with one scope id per call in deleteByScopeId; it must be acquired
     * before and released after each use.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByScopeId;

    /**
     * Shared statement without arguments, used by deleteAll.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only creates the adapter and statement objects; the SQL text each one returns is used when a
     * method needs that statement.
     */
    public LevelDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Anonymous adapter: createQuery supplies the SQL text and bind fills its placeholders
        // from one entity per execution.
        this.__insertionAdapterOfLevelEntity = new EntityInsertionAdapter<LevelEntity>(__db) {
            @Override
            public String createQuery() {
                // Placeholder order follows the column list: 1 to 6 are the level's own columns, 7
                // to 18 the plan's columns in the same order bind uses.
                return "INSERT OR REPLACE INTO `Level` (`id`,`modifiedAt`,`scopeId`,`levelNumber`,`levelName`,`levelDescription`,`plan_id`,`plan_modifiedAt`,`plan_scopeId`,`plan_rotationInDegrees`,`plan_northEastLongitude`,`plan_northEastLatitude`,`plan_southWestLongitude`,`plan_southWestLatitude`,`plan_relativeImageUrl`,`plan_relativeTilesUrl`,`plan_tilesZoomRangeMin`,`plan_tilesZoomRangeMax`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LevelEntity value) {
                // Ints are bound with bindLong, SQLite's integer binding; a level id of 7 goes
                // into placeholder 1 as 7L.
                stmt.bindLong(1, value.id);
                // Null strings are written with bindNull rather than bindString, so a null
                // modifiedAt becomes SQL NULL and reads back as null.
                if (value.modifiedAt == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.modifiedAt);
                }
                // scopeId and levelNumber are primitive ints, so they are always bound as values
                // and never as NULL.
                stmt.bindLong(3, value.scopeId);
                stmt.bindLong(4, value.levelNumber);
                if (value.levelName == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.levelName);
                }
                if (value.levelDescription == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.levelDescription);
                }
                // With a plan present, plan_id is always bound as a number, so a stored plan
                // always has at least one non-null plan column and reads back as a plan. Example:
                // a plan whose two URL strings are null is written with plan_id set and reads back
                // with null URLs rather than as a missing plan.
                if (value.levelPlanDTO != null) {
                    stmt.bindLong(7, value.levelPlanDTO.id);
                    if (value.levelPlanDTO.modifiedAt == null) {
                        stmt.bindNull(8);
                    } else {
                        stmt.bindString(8, value.levelPlanDTO.modifiedAt);
                    }
                    stmt.bindLong(9, value.levelPlanDTO.scopeId);
                    // Rotation and the four corner coordinates are doubles and use bindDouble, so
                    // they are stored as SQLite REAL values.
                    stmt.bindDouble(10, value.levelPlanDTO.rotationInDegrees);
                    stmt.bindDouble(11, value.levelPlanDTO.northEastLongitude);
                    stmt.bindDouble(12, value.levelPlanDTO.northEastLatitude);
                    stmt.bindDouble(13, value.levelPlanDTO.southWestLongitude);
                    stmt.bindDouble(14, value.levelPlanDTO.southWestLatitude);
                    if (value.levelPlanDTO.relativeImageUrl == null) {
                        stmt.bindNull(15);
                    } else {
                        stmt.bindString(15, value.levelPlanDTO.relativeImageUrl);
                    }
                    if (value.levelPlanDTO.relativeTilesUrl == null) {
                        stmt.bindNull(16);
                    } else {
                        stmt.bindString(16, value.levelPlanDTO.relativeTilesUrl);
                    }
                    // Zoom range bounds are ints bound as longs; a tilesZoomRangeMin of 12 is
                    // stored as 12.
                    stmt.bindLong(17, value.levelPlanDTO.tilesZoomRangeMin);
                    stmt.bindLong(18, value.levelPlanDTO.tilesZoomRangeMax);
                } else {
                    // A missing plan writes NULL into placeholders 7 to 18; leaving any one of
                    // them with a value would make the readers build a plan for this row.
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                    stmt.bindNull(18);
                }
            }
        };
        // Second insertion adapter with the same column list and binding as the first; only the
        // conflict clause differs.
        this.__insertionAdapterOfLevelEntity_1 = new EntityInsertionAdapter<LevelEntity>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes SQLite stop this statement with a constraint error when the row
                // clashes; the error then reaches insert, whose transaction ends without the
                // success mark.
                return "INSERT OR ABORT INTO `Level` (`id`,`modifiedAt`,`scopeId`,`levelNumber`,`levelName`,`levelDescription`,`plan_id`,`plan_modifiedAt`,`plan_scopeId`,`plan_rotationInDegrees`,`plan_northEastLongitude`,`plan_northEastLatitude`,`plan_southWestLongitude`,`plan_southWestLatitude`,`plan_relativeImageUrl`,`plan_relativeTilesUrl`,`plan_tilesZoomRangeMin`,`plan_tilesZoomRangeMax`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LevelEntity value) {
                stmt.bindLong(1, value.id);
                if (value.modifiedAt == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.modifiedAt);
                }
                stmt.bindLong(3, value.scopeId);
                stmt.bindLong(4, value.levelNumber);
                if (value.levelName == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.levelName);
                }
                if (value.levelDescription == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.levelDescription);
                }
                // Same rule as in the REPLACE adapter: a non-null plan fills placeholders 7 to 18
                // from its fields, a null plan nulls all twelve.
                if (value.levelPlanDTO != null) {
                    stmt.bindLong(7, value.levelPlanDTO.id);
                    if (value.levelPlanDTO.modifiedAt == null) {
                        stmt.bindNull(8);
                    } else {
                        stmt.bindString(8, value.levelPlanDTO.modifiedAt);
                    }
                    stmt.bindLong(9, value.levelPlanDTO.scopeId);
                    stmt.bindDouble(10, value.levelPlanDTO.rotationInDegrees);
                    stmt.bindDouble(11, value.levelPlanDTO.northEastLongitude);
                    stmt.bindDouble(12, value.levelPlanDTO.northEastLatitude);
                    stmt.bindDouble(13, value.levelPlanDTO.southWestLongitude);
                    stmt.bindDouble(14, value.levelPlanDTO.southWestLatitude);
                    if (value.levelPlanDTO.relativeImageUrl == null) {
                        stmt.bindNull(15);
                    } else {
                        stmt.bindString(15, value.levelPlanDTO.relativeImageUrl);
                    }
                    if (value.levelPlanDTO.relativeTilesUrl == null) {
                        stmt.bindNull(16);
                    } else {
                        stmt.bindString(16, value.levelPlanDTO.relativeTilesUrl);
                    }
                    stmt.bindLong(17, value.levelPlanDTO.tilesZoomRangeMin);
                    stmt.bindLong(18, value.levelPlanDTO.tilesZoomRangeMax);
                } else {
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                    stmt.bindNull(18);
                }
            }
        };
        // Deletion adapter; bind writes only placeholder 1, so two entities with the same id
        // delete the same row whatever their other fields hold.
        this.__deletionAdapterOfLevelEntity = new EntityDeletionOrUpdateAdapter<LevelEntity>(__db) {
            @Override
            public String createQuery() {
                // Matches on id alone; an id with no row changes nothing.
                return "DELETE FROM `Level` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LevelEntity value) {
                stmt.bindLong(1, value.id);
            }
        };
        // Update adapter; the binding order must match the SET list exactly, with the entity's id
        // bound twice.
        this.__updateAdapterOfLevelEntity = new EntityDeletionOrUpdateAdapter<LevelEntity>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT: if the new values break a constraint the statement fails
                // instead of skipping or replacing rows; an id with no stored row updates nothing.
                return "UPDATE OR ABORT `Level` SET `id` = ?,`modifiedAt` = ?,`scopeId` = ?,`levelNumber` = ?,`levelName` = ?,`levelDescription` = ?,`plan_id` = ?,`plan_modifiedAt` = ?,`plan_scopeId` = ?,`plan_rotationInDegrees` = ?,`plan_northEastLongitude` = ?,`plan_northEastLatitude` = ?,`plan_southWestLongitude` = ?,`plan_southWestLatitude` = ?,`plan_relativeImageUrl` = ?,`plan_relativeTilesUrl` = ?,`plan_tilesZoomRangeMin` = ?,`plan_tilesZoomRangeMax` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LevelEntity value) {
                // Placeholders 1 to 18 receive the new values, bound exactly as in the insert
                // adapters.
                stmt.bindLong(1, value.id);
                if (value.modifiedAt == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.modifiedAt);
                }
                stmt.bindLong(3, value.scopeId);
                stmt.bindLong(4, value.levelNumber);
                if (value.levelName == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.levelName);
                }
                if (value.levelDescription == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.levelDescription);
                }
                // Plan columns are written as in the insert adapters, so an update with a null
                // plan clears all twelve plan columns of the stored row.
                if (value.levelPlanDTO != null) {
                    stmt.bindLong(7, value.levelPlanDTO.id);
                    if (value.levelPlanDTO.modifiedAt == null) {
                        stmt.bindNull(8);
                    } else {
                        stmt.bindString(8, value.levelPlanDTO.modifiedAt);
                    }
                    stmt.bindLong(9, value.levelPlanDTO.scopeId);
                    stmt.bindDouble(10, value.levelPlanDTO.rotationInDegrees);
                    stmt.bindDouble(11, value.levelPlanDTO.northEastLongitude);
                    stmt.bindDouble(12, value.levelPlanDTO.northEastLatitude);
                    stmt.bindDouble(13, value.levelPlanDTO.southWestLongitude);
                    stmt.bindDouble(14, value.levelPlanDTO.southWestLatitude);
                    if (value.levelPlanDTO.relativeImageUrl == null) {
                        stmt.bindNull(15);
                    } else {
                        stmt.bindString(15, value.levelPlanDTO.relativeImageUrl);
                    }
                    if (value.levelPlanDTO.relativeTilesUrl == null) {
                        stmt.bindNull(16);
                    } else {
                        stmt.bindString(16, value.levelPlanDTO.relativeTilesUrl);
                    }
                    stmt.bindLong(17, value.levelPlanDTO.tilesZoomRangeMin);
                    stmt.bindLong(18, value.levelPlanDTO.tilesZoomRangeMax);
                } else {
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                    stmt.bindNull(18);
                }
                // Placeholder 19 is the WHERE id; since placeholder 1 sets id to the same value,
                // the row keeps its id. Example: an entity with id 4 binds 4 at 1 and at 19.
                stmt.bindLong(19, value.id);
            }
        };
        // Statement for deleteByScopeId; its single placeholder is bound per call after acquire.
        this.__preparedStmtOfDeleteByScopeId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every level whose scopeId matches, any number of rows including none.
                final String _query = "DELETE FROM Level WHERE scopeId = ?";
                return _query;
            }
        };
        // Statement for deleteAll.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row of Level is removed.
                final String _query = "DELETE FROM Level";
                return _query;
            }
        };
    }

    /**
     * Reports the type converters this DAO relies on; the list is empty because every column maps
     * directly to an int, a double or a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Inserts the whole list in one transaction and returns one row id per entity, in list order;
     * an entity clashing with a stored row replaces it. Example: a list of three entities yields
     * an array of length three, and an empty list yields an empty array.
     */
    @Override
    public long[] insertAll(final List<LevelEntity> levels) {
        // Room's guard against running this blocking call inside a suspending transaction; it
        // throws rather than proceeding.
        __db.assertNotSuspendingTransaction();
        // One transaction around all the single inserts makes the list all-or-nothing: if any row
        // fails, none of the list is kept.
        __db.beginTransaction();
        try {
            // The adapter runs its REPLACE statement once per entity and collects each returned
            // row id into an array of the list's size.
            final long[] _result = __insertionAdapterOfLevelEntity.insertAndReturnIdsArray(levels);
            // Reached only when every insert succeeded; without it endTransaction would roll the
            // whole batch back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // Ends the transaction on both paths; after an exception it runs without the success
            // mark, so the inserts are rolled back and the exception propagates.
            __db.endTransaction();
        }
    }

    /**
     * Deletes all levels of one scope in a transaction; nothing is returned, so callers cannot
     * tell how many rows were removed.
     */
    @Override
    public void deleteByScopeId(final int scopeId) {
        __db.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement, or a fresh one if that is already in
        // use; it must be given back with release.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByScopeId.acquire();
        int _argIndex = 1;
        // Binding happens before the transaction begins; the int is widened to long, so scope 3
        // matches rows whose scopeId is 3.
        _stmt.bindLong(_argIndex, scopeId);
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the count of deleted rows, which this method discards.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release comes after endTransaction and runs even on failure, so the shared statement
            // is always returned for reuse.
            __preparedStmtOfDeleteByScopeId.release(_stmt);
        }
    }

    /**
     * Deletes all levels in one transaction. Afterwards `getByScopeId` returns an empty list and
     * the single-row finders return null.
     */
    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // Same acquire and release discipline as deleteByScopeId, with nothing to bind.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Plans go with their levels, since they live in the same rows.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            // Rolls back if executeUpdateDelete threw, leaving every row in place.
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    /**
     * Looks up one level by id, returning null when no row matches; the query runs without a
     * transaction of its own.
     */
    @Override
    public LevelEntity getById(final int id) {
        final String _sql = "SELECT * FROM Level WHERE id = ?";
        // Takes a pooled query object sized for one argument; it is released in finally so the
        // pool can reuse it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Argument indexes start at 1, as in SQLite, so the id fills the only placeholder.
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        // The false flag asks for the cursor as-is rather than a copied one, and null passes no
        // cancellation signal; the cursor stays open until the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, so the column order of SELECT * does
            // not matter; a missing column throws before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
            final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
            final int _cursorIndexOfLevelNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "levelNumber");
            final int _cursorIndexOfLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "levelName");
            final int _cursorIndexOfLevelDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "levelDescription");
            final int _cursorIndexOfLevelPlanDTOId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_id");
            final int _cursorIndexOfLevelPlanDTOModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_modifiedAt");
            final int _cursorIndexOfLevelPlanDTOScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_scopeId");
            final int _cursorIndexOfLevelPlanDTORotationInDegrees = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_rotationInDegrees");
            final int _cursorIndexOfLevelPlanDTONorthEastLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_northEastLongitude");
            final int _cursorIndexOfLevelPlanDTONorthEastLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_northEastLatitude");
            final int _cursorIndexOfLevelPlanDTOSouthWestLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_southWestLongitude");
            final int _cursorIndexOfLevelPlanDTOSouthWestLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_southWestLatitude");
            final int _cursorIndexOfLevelPlanDTORelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_relativeImageUrl");
            final int _cursorIndexOfLevelPlanDTORelativeTilesUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_relativeTilesUrl");
            final int _cursorIndexOfLevelPlanDTOTilesZoomRangeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_tilesZoomRangeMin");
            final int _cursorIndexOfLevelPlanDTOTilesZoomRangeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_tilesZoomRangeMax");
            final LevelEntity _result;
            // Only the first row is read; with no row the result is null rather than an exception.
            if(_cursor.moveToFirst()) {
                final int _tmpId;
                // Primitive level fields are read straight with getInt, without a null check.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpModifiedAt;
                // Each nullable text column is tested with isNull first and mapped to a Java null.
                if (_cursor.isNull(_cursorIndexOfModifiedAt)) {
                    _tmpModifiedAt = null;
                } else {
                    _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
                }
                final int _tmpScopeId;
                _tmpScopeId = _cursor.getInt(_cursorIndexOfScopeId);
                final int _tmpLevelNumber;
                _tmpLevelNumber = _cursor.getInt(_cursorIndexOfLevelNumber);
                final String _tmpLevelName;
                if (_cursor.isNull(_cursorIndexOfLevelName)) {
                    _tmpLevelName = null;
                } else {
                    _tmpLevelName = _cursor.getString(_cursorIndexOfLevelName);
                }
                final String _tmpLevelDescription;
                if (_cursor.isNull(_cursorIndexOfLevelDescription)) {
                    _tmpLevelDescription = null;
                } else {
                    _tmpLevelDescription = _cursor.getString(_cursorIndexOfLevelDescription);
                }
                // The embedded plan is null only when all of its columns are null
                final LevelPlanEntity _tmpLevelPlanDTO;
                // Example: a row with plan_id 9 and every other plan column NULL still gets a
                // plan, because one non-null column is enough.
                if (_cursor.isNull(_cursorIndexOfLevelPlanDTOId) && _cursor.isNull(_cursorIndexOfLevelPlanDTOModifiedAt) && _cursor.isNull(_cursorIndexOfLevelPlanDTOScopeId) && _cursor.isNull(_cursorIndexOfLevelPlanDTORotationInDegrees) && _cursor.isNull(_cursorIndexOfLevelPlanDTONorthEastLongitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTONorthEastLatitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTOSouthWestLongitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTOSouthWestLatitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTORelativeImageUrl) && _cursor.isNull(_cursorIndexOfLevelPlanDTORelativeTilesUrl) && _cursor.isNull(_cursorIndexOfLevelPlanDTOTilesZoomRangeMin) && _cursor.isNull(_cursorIndexOfLevelPlanDTOTilesZoomRangeMax)) {
                    _tmpLevelPlanDTO = null;
                } else {
                    final int _tmpId_1;
                    _tmpId_1 = _cursor.getInt(_cursorIndexOfLevelPlanDTOId);
                    final String _tmpModifiedAt_1;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTOModifiedAt)) {
                        _tmpModifiedAt_1 = null;
                    } else {
                        _tmpModifiedAt_1 = _cursor.getString(_cursorIndexOfLevelPlanDTOModifiedAt);
                    }
                    final int _tmpScopeId_1;
                    _tmpScopeId_1 = _cursor.getInt(_cursorIndexOfLevelPlanDTOScopeId);
                    final double _tmpRotationInDegrees;
                    _tmpRotationInDegrees = _cursor.getDouble(_cursorIndexOfLevelPlanDTORotationInDegrees);
                    final double _tmpNorthEastLongitude;
                    _tmpNorthEastLongitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTONorthEastLongitude);
                    final double _tmpNorthEastLatitude;
                    _tmpNorthEastLatitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTONorthEastLatitude);
                    final double _tmpSouthWestLongitude;
                    _tmpSouthWestLongitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTOSouthWestLongitude);
                    final double _tmpSouthWestLatitude;
                    _tmpSouthWestLatitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTOSouthWestLatitude);
                    final String _tmpRelativeImageUrl;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTORelativeImageUrl)) {
                        _tmpRelativeImageUrl = null;
                    } else {
                        _tmpRelativeImageUrl = _cursor.getString(_cursorIndexOfLevelPlanDTORelativeImageUrl);
                    }
                    final String _tmpRelativeTilesUrl;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTORelativeTilesUrl)) {
                        _tmpRelativeTilesUrl = null;
                    } else {
                        _tmpRelativeTilesUrl = _cursor.getString(_cursorIndexOfLevelPlanDTORelativeTilesUrl);
                    }
                    final int _tmpTilesZoomRangeMin;
                    _tmpTilesZoomRangeMin = _cursor.getInt(_cursorIndexOfLevelPlanDTOTilesZoomRangeMin);
                    final int _tmpTilesZoomRangeMax;
                    _tmpTilesZoomRangeMax = _cursor.getInt(_cursorIndexOfLevelPlanDTOTilesZoomRangeMax);
                    // Plan values are passed positionally in the same order as the plan_ columns
                    // are bound on write.
                    _tmpLevelPlanDTO = new LevelPlanEntity(_tmpId_1,_tmpModifiedAt_1,_tmpScopeId_1,_tmpRotationInDegrees,_tmpNorthEastLongitude,_tmpNorthEastLatitude,_tmpSouthWestLongitude,_tmpSouthWestLatitude,_tmpRelativeImageUrl,_tmpRelativeTilesUrl,_tmpTilesZoomRangeMin,_tmpTilesZoomRangeMax);
                }
                // The level is built from its six own values plus the plan, which may be null.
                _result = new LevelEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpLevelNumber,_tmpLevelName,_tmpLevelDescription,_tmpLevelPlanDTO);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even if mapping threw, in that order.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every level with the given scopeId, one entity per row in cursor order; no matching
     * row gives an empty list, never null.
     */
    @Override
    public List<LevelEntity> getByScopeId(final int scopeId) {
        final String _sql = "SELECT * FROM Level WHERE scopeId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, scopeId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
            final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
            final int _cursorIndexOfLevelNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "levelNumber");
            final int _cursorIndexOfLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "levelName");
            final int _cursorIndexOfLevelDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "levelDescription");
            final int _cursorIndexOfLevelPlanDTOId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_id");
            final int _cursorIndexOfLevelPlanDTOModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_modifiedAt");
            final int _cursorIndexOfLevelPlanDTOScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_scopeId");
            final int _cursorIndexOfLevelPlanDTORotationInDegrees = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_rotationInDegrees");
            final int _cursorIndexOfLevelPlanDTONorthEastLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_northEastLongitude");
            final int _cursorIndexOfLevelPlanDTONorthEastLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_northEastLatitude");
            final int _cursorIndexOfLevelPlanDTOSouthWestLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_southWestLongitude");
            final int _cursorIndexOfLevelPlanDTOSouthWestLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_southWestLatitude");
            final int _cursorIndexOfLevelPlanDTORelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_relativeImageUrl");
            final int _cursorIndexOfLevelPlanDTORelativeTilesUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_relativeTilesUrl");
            final int _cursorIndexOfLevelPlanDTOTilesZoomRangeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_tilesZoomRangeMin");
            final int _cursorIndexOfLevelPlanDTOTilesZoomRangeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_tilesZoomRangeMax");
            // Pre-sized to the cursor's row count; 4 matching rows give an ArrayList with capacity
            // 4.
            final List<LevelEntity> _result = new ArrayList<LevelEntity>(_cursor.getCount());
            // A fresh cursor sits before the first row, so the first moveToNext lands on row one
            // and the loop ends after the last row.
            while(_cursor.moveToNext()) {
                final LevelEntity _item;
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
                final int _tmpLevelNumber;
                _tmpLevelNumber = _cursor.getInt(_cursorIndexOfLevelNumber);
                final String _tmpLevelName;
                if (_cursor.isNull(_cursorIndexOfLevelName)) {
                    _tmpLevelName = null;
                } else {
                    _tmpLevelName = _cursor.getString(_cursorIndexOfLevelName);
                }
                final String _tmpLevelDescription;
                if (_cursor.isNull(_cursorIndexOfLevelDescription)) {
                    _tmpLevelDescription = null;
                } else {
                    _tmpLevelDescription = _cursor.getString(_cursorIndexOfLevelDescription);
                }
                // The embedded plan is null only when all of its columns are null
                final LevelPlanEntity _tmpLevelPlanDTO;
                // The plan test runs per row, so one list can mix levels with and without plans.
                if (_cursor.isNull(_cursorIndexOfLevelPlanDTOId) && _cursor.isNull(_cursorIndexOfLevelPlanDTOModifiedAt) && _cursor.isNull(_cursorIndexOfLevelPlanDTOScopeId) && _cursor.isNull(_cursorIndexOfLevelPlanDTORotationInDegrees) && _cursor.isNull(_cursorIndexOfLevelPlanDTONorthEastLongitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTONorthEastLatitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTOSouthWestLongitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTOSouthWestLatitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTORelativeImageUrl) && _cursor.isNull(_cursorIndexOfLevelPlanDTORelativeTilesUrl) && _cursor.isNull(_cursorIndexOfLevelPlanDTOTilesZoomRangeMin) && _cursor.isNull(_cursorIndexOfLevelPlanDTOTilesZoomRangeMax)) {
                    _tmpLevelPlanDTO = null;
                } else {
                    final int _tmpId_1;
                    _tmpId_1 = _cursor.getInt(_cursorIndexOfLevelPlanDTOId);
                    final String _tmpModifiedAt_1;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTOModifiedAt)) {
                        _tmpModifiedAt_1 = null;
                    } else {
                        _tmpModifiedAt_1 = _cursor.getString(_cursorIndexOfLevelPlanDTOModifiedAt);
                    }
                    final int _tmpScopeId_1;
                    _tmpScopeId_1 = _cursor.getInt(_cursorIndexOfLevelPlanDTOScopeId);
                    final double _tmpRotationInDegrees;
                    _tmpRotationInDegrees = _cursor.getDouble(_cursorIndexOfLevelPlanDTORotationInDegrees);
                    final double _tmpNorthEastLongitude;
                    _tmpNorthEastLongitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTONorthEastLongitude);
                    final double _tmpNorthEastLatitude;
                    _tmpNorthEastLatitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTONorthEastLatitude);
                    final double _tmpSouthWestLongitude;
                    _tmpSouthWestLongitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTOSouthWestLongitude);
                    final double _tmpSouthWestLatitude;
                    _tmpSouthWestLatitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTOSouthWestLatitude);
                    final String _tmpRelativeImageUrl;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTORelativeImageUrl)) {
                        _tmpRelativeImageUrl = null;
                    } else {
                        _tmpRelativeImageUrl = _cursor.getString(_cursorIndexOfLevelPlanDTORelativeImageUrl);
                    }
                    final String _tmpRelativeTilesUrl;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTORelativeTilesUrl)) {
                        _tmpRelativeTilesUrl = null;
                    } else {
                        _tmpRelativeTilesUrl = _cursor.getString(_cursorIndexOfLevelPlanDTORelativeTilesUrl);
                    }
                    final int _tmpTilesZoomRangeMin;
                    _tmpTilesZoomRangeMin = _cursor.getInt(_cursorIndexOfLevelPlanDTOTilesZoomRangeMin);
                    final int _tmpTilesZoomRangeMax;
                    _tmpTilesZoomRangeMax = _cursor.getInt(_cursorIndexOfLevelPlanDTOTilesZoomRangeMax);
                    _tmpLevelPlanDTO = new LevelPlanEntity(_tmpId_1,_tmpModifiedAt_1,_tmpScopeId_1,_tmpRotationInDegrees,_tmpNorthEastLongitude,_tmpNorthEastLatitude,_tmpSouthWestLongitude,_tmpSouthWestLatitude,_tmpRelativeImageUrl,_tmpRelativeTilesUrl,_tmpTilesZoomRangeMin,_tmpTilesZoomRangeMax);
                }
                _item = new LevelEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpLevelNumber,_tmpLevelName,_tmpLevelDescription,_tmpLevelPlanDTO);
                // Appended in cursor order; the query has no ORDER BY, so the order is whatever
                // SQLite yields.
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Finds the level with a given number inside a scope, or null if there is none; if several
     * rows match, only the first one the cursor yields is returned, and the query sets no order.
     */
    @Override
    public LevelEntity getByScopeAndNumber(final int scopeId, final int levelNumber) {
        final String _sql = "SELECT * FROM Level WHERE scopeId = ? AND levelNumber = ?";
        // Pooled query sized for two arguments, matching the two placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, scopeId);
        // The second placeholder takes levelNumber; scope 2 and number 5 match only a row holding
        // both values.
        _argIndex = 2;
        _statement.bindLong(_argIndex, levelNumber);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedAt");
            final int _cursorIndexOfScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeId");
            final int _cursorIndexOfLevelNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "levelNumber");
            final int _cursorIndexOfLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "levelName");
            final int _cursorIndexOfLevelDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "levelDescription");
            final int _cursorIndexOfLevelPlanDTOId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_id");
            final int _cursorIndexOfLevelPlanDTOModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_modifiedAt");
            final int _cursorIndexOfLevelPlanDTOScopeId = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_scopeId");
            final int _cursorIndexOfLevelPlanDTORotationInDegrees = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_rotationInDegrees");
            final int _cursorIndexOfLevelPlanDTONorthEastLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_northEastLongitude");
            final int _cursorIndexOfLevelPlanDTONorthEastLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_northEastLatitude");
            final int _cursorIndexOfLevelPlanDTOSouthWestLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_southWestLongitude");
            final int _cursorIndexOfLevelPlanDTOSouthWestLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_southWestLatitude");
            final int _cursorIndexOfLevelPlanDTORelativeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_relativeImageUrl");
            final int _cursorIndexOfLevelPlanDTORelativeTilesUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_relativeTilesUrl");
            final int _cursorIndexOfLevelPlanDTOTilesZoomRangeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_tilesZoomRangeMin");
            final int _cursorIndexOfLevelPlanDTOTilesZoomRangeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_tilesZoomRangeMax");
            final LevelEntity _result;
            // Same single-row rule as getById: the first row or nothing.
            if(_cursor.moveToFirst()) {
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
                final int _tmpLevelNumber;
                _tmpLevelNumber = _cursor.getInt(_cursorIndexOfLevelNumber);
                final String _tmpLevelName;
                if (_cursor.isNull(_cursorIndexOfLevelName)) {
                    _tmpLevelName = null;
                } else {
                    _tmpLevelName = _cursor.getString(_cursorIndexOfLevelName);
                }
                final String _tmpLevelDescription;
                if (_cursor.isNull(_cursorIndexOfLevelDescription)) {
                    _tmpLevelDescription = null;
                } else {
                    _tmpLevelDescription = _cursor.getString(_cursorIndexOfLevelDescription);
                }
                // The embedded plan is null only when all of its columns are null
                final LevelPlanEntity _tmpLevelPlanDTO;
                if (_cursor.isNull(_cursorIndexOfLevelPlanDTOId) && _cursor.isNull(_cursorIndexOfLevelPlanDTOModifiedAt) && _cursor.isNull(_cursorIndexOfLevelPlanDTOScopeId) && _cursor.isNull(_cursorIndexOfLevelPlanDTORotationInDegrees) && _cursor.isNull(_cursorIndexOfLevelPlanDTONorthEastLongitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTONorthEastLatitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTOSouthWestLongitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTOSouthWestLatitude) && _cursor.isNull(_cursorIndexOfLevelPlanDTORelativeImageUrl) && _cursor.isNull(_cursorIndexOfLevelPlanDTORelativeTilesUrl) && _cursor.isNull(_cursorIndexOfLevelPlanDTOTilesZoomRangeMin) && _cursor.isNull(_cursorIndexOfLevelPlanDTOTilesZoomRangeMax)) {
                    _tmpLevelPlanDTO = null;
                } else {
                    final int _tmpId_1;
                    _tmpId_1 = _cursor.getInt(_cursorIndexOfLevelPlanDTOId);
                    final String _tmpModifiedAt_1;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTOModifiedAt)) {
                        _tmpModifiedAt_1 = null;
                    } else {
                        _tmpModifiedAt_1 = _cursor.getString(_cursorIndexOfLevelPlanDTOModifiedAt);
                    }
                    final int _tmpScopeId_1;
                    _tmpScopeId_1 = _cursor.getInt(_cursorIndexOfLevelPlanDTOScopeId);
                    final double _tmpRotationInDegrees;
                    _tmpRotationInDegrees = _cursor.getDouble(_cursorIndexOfLevelPlanDTORotationInDegrees);
                    final double _tmpNorthEastLongitude;
                    _tmpNorthEastLongitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTONorthEastLongitude);
                    final double _tmpNorthEastLatitude;
                    _tmpNorthEastLatitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTONorthEastLatitude);
                    final double _tmpSouthWestLongitude;
                    _tmpSouthWestLongitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTOSouthWestLongitude);
                    final double _tmpSouthWestLatitude;
                    _tmpSouthWestLatitude = _cursor.getDouble(_cursorIndexOfLevelPlanDTOSouthWestLatitude);
                    final String _tmpRelativeImageUrl;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTORelativeImageUrl)) {
                        _tmpRelativeImageUrl = null;
                    } else {
                        _tmpRelativeImageUrl = _cursor.getString(_cursorIndexOfLevelPlanDTORelativeImageUrl);
                    }
                    final String _tmpRelativeTilesUrl;
                    if (_cursor.isNull(_cursorIndexOfLevelPlanDTORelativeTilesUrl)) {
                        _tmpRelativeTilesUrl = null;
                    } else {
                        _tmpRelativeTilesUrl = _cursor.getString(_cursorIndexOfLevelPlanDTORelativeTilesUrl);
                    }
                    final int _tmpTilesZoomRangeMin;
                    _tmpTilesZoomRangeMin = _cursor.getInt(_cursorIndexOfLevelPlanDTOTilesZoomRangeMin);
                    final int _tmpTilesZoomRangeMax;
                    _tmpTilesZoomRangeMax = _cursor.getInt(_cursorIndexOfLevelPlanDTOTilesZoomRangeMax);
                    _tmpLevelPlanDTO = new LevelPlanEntity(_tmpId_1,_tmpModifiedAt_1,_tmpScopeId_1,_tmpRotationInDegrees,_tmpNorthEastLongitude,_tmpNorthEastLatitude,_tmpSouthWestLongitude,_tmpSouthWestLatitude,_tmpRelativeImageUrl,_tmpRelativeTilesUrl,_tmpTilesZoomRangeMin,_tmpTilesZoomRangeMax);
                }
                _result = new LevelEntity(_tmpId,_tmpModifiedAt,_tmpScopeId,_tmpLevelNumber,_tmpLevelName,_tmpLevelDescription,_tmpLevelPlanDTO);
            } else {
                // No matching row, for instance a number not used in that scope, gives null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Single insert of EntityDao, through the abort-on-conflict adapter.
    @Override
    public long insert(final LevelEntity entity) {
        // Returns the new row id; unlike insertAll, a clash makes SQLite abort and the exception
        // propagates after the transaction rolls back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // insertAndReturnId runs the ABORT statement once and yields the row id SQLite reports
            // for the inserted row.
            final long _result = __insertionAdapterOfLevelEntity_1.insertAndReturnId(entity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // If setTransactionSuccessful was not reached, this rolls back, so a failed insert
            // leaves the table as it was.
            __db.endTransaction();
        }
    }
}
