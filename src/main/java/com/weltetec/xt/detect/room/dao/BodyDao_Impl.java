/*
 * Maps BodyEntity objects to and from the BodyEntity table through Room, using the columns time,
 * isTemp, isDetect and data. The constructor builds the insert and update adapters and the shared
 * delete statement once. Each write method then runs its statement inside a transaction that
 * commits only when no exception is thrown. Each read binds a pooled query, turns every cursor row
 * into a new BodyEntity, and releases the cursor and query in finally. Booleans are stored as 1 or
 * 0, and data as a nullable blob.
 */
package com.weltetec.xt.detect.room.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.weltetec.xt.detect.room.entities.BodyEntity;

import app.cache.dao.BodyDaoUpsert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BodyDao_Impl implements BodyDao {
    /**
     * The database that every adapter and query here runs against; its transaction methods wrap
     * each write.
     */
    private final RoomDatabase __db;

    /**
     * Compiled once and reused by insertAll for every entity in a batch.
     */
    private final EntityInsertionAdapter<BodyEntity> __insertionAdapterOfBodyEntity;

    private final EntityDeletionOrUpdateAdapter<BodyEntity> __updateAdapterOfBodyEntity;

    /**
     * Reusable compiled DELETE; each caller must release it after use so it can be handed out
     * again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public BodyDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfBodyEntity =
                new EntityInsertionAdapter<BodyEntity>(__db) {
                    @Override
                    public String createQuery() {
                        // With OR ABORT, a constraint violation throws out of insert, so insertAll
                        // never marks its transaction successful and the whole batch rolls back.
                        return "INSERT OR ABORT INTO `BodyEntity` (`time`,`isTemp`,`isDetect`,`data`) VALUES (?,?,?,?)";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement stmt, BodyEntity value) {
                        // Parameter order must match the column list above: 1 time, 2 isTemp, 3
                        // isDetect, 4 data.
                        stmt.bindLong(1, value.time);
                        final int _tmp;
                        // true is stored as 1 and false as 0; reads turn any nonzero value back
                        // into true.
                        _tmp = value.isTemp ? 1 : 0;
                        stmt.bindLong(2, _tmp);
                        final int _tmp_1;
                        _tmp_1 = value.isDetect ? 1 : 0;
                        stmt.bindLong(3, _tmp_1);
                        // A null array is stored as SQL NULL, and reads map NULL back to null, so
                        // absent data round-trips.
                        if (value.data == null) {
                            stmt.bindNull(4);
                        } else {
                            stmt.bindBlob(4, value.data);
                        }
                    }
                };
        this.__updateAdapterOfBodyEntity =
                new EntityDeletionOrUpdateAdapter<BodyEntity>(__db) {
                    @Override
                    public String createQuery() {
                        // Rows are matched by the entity's current time, so an entity whose time
                        // matches no row changes nothing and raises no error; the fifth parameter
                        // repeats time for the WHERE clause.
                        return "UPDATE OR ABORT `BodyEntity` SET `time` = ?,`isTemp` = ?,`isDetect` = ?,`data` = ? WHERE `time` = ?";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement stmt, BodyEntity value) {
                        stmt.bindLong(1, value.time);
                        final int _tmp;
                        _tmp = value.isTemp ? 1 : 0;
                        stmt.bindLong(2, _tmp);
                        final int _tmp_1;
                        _tmp_1 = value.isDetect ? 1 : 0;
                        stmt.bindLong(3, _tmp_1);
                        if (value.data == null) {
                            stmt.bindNull(4);
                        } else {
                            stmt.bindBlob(4, value.data);
                        }
                        stmt.bindLong(5, value.time);
                    }
                };
        this.__preparedStmtOfDeleteAll =
                new SharedSQLiteStatement(__db) {
                    @Override
                    public String createQuery() {
                        // The lower-case table name still targets BodyEntity because SQLite table
                        // names are case-insensitive.
                        final String _query = "DELETE FROM bodyentity";
                        return _query;
                    }
                };
    }

    /**
     * Empty because every column is a long, an int-coded boolean or a blob, none of which needs a
     * type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteAll() {
        // Room check that this blocking call is not made inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // The statement is released in finally after the transaction ends, so it goes back to the
        // shared slot even when the delete throws.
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

    @Override
    public BodyEntity find(long time) {
        final String _sql = "SELECT * FROM bodyentity WHERE time = ?";
        // Pooled query sized for one bind argument; it is released in finally so it returns to the
        // pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, time);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Throws IllegalArgumentException if any expected column is missing from the result.
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfIsTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemp");
            final int _cursorIndexOfIsDetect = CursorUtil.getColumnIndexOrThrow(_cursor, "isDetect");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final BodyEntity _result;
            // moveToFirst is false on an empty result, which gives null; if several rows share the
            // time, only the first is read.
            if (_cursor.moveToFirst()) {
                _result = new BodyEntity();
                _result.time = _cursor.getLong(_cursorIndexOfTime);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTemp);
                _result.isTemp = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDetect);
                _result.isDetect = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _result.data = null;
                } else {
                    _result.data = _cursor.getBlob(_cursorIndexOfData);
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

    @Override
    public List<BodyEntity> findAll() {
        final String _sql = "SELECT * FROM bodyentity";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfIsTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemp");
            final int _cursorIndexOfIsDetect = CursorUtil.getColumnIndexOrThrow(_cursor, "isDetect");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            // getCount presizes the list; an empty table yields an empty list, never null.
            final List<BodyEntity> _result = new ArrayList<BodyEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final BodyEntity _item;
                _item = new BodyEntity();
                _item.time = _cursor.getLong(_cursorIndexOfTime);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTemp);
                _item.isTemp = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDetect);
                _item.isDetect = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _item.data = null;
                } else {
                    _item.data = _cursor.getBlob(_cursorIndexOfData);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<BodyEntity> findOne() {
        // Without ORDER BY, LIMIT 1 keeps an unspecified row, so the list has zero elements or
        // one.
        final String _sql = "SELECT * FROM bodyentity limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfIsTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemp");
            final int _cursorIndexOfIsDetect = CursorUtil.getColumnIndexOrThrow(_cursor, "isDetect");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final List<BodyEntity> _result = new ArrayList<BodyEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final BodyEntity _item;
                _item = new BodyEntity();
                _item.time = _cursor.getLong(_cursorIndexOfTime);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTemp);
                _item.isTemp = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDetect);
                _item.isDetect = _tmp_1 != 0;
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _item.data = null;
                } else {
                    _item.data = _cursor.getBlob(_cursorIndexOfData);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertAll(BodyEntity... entitys) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole varargs batch shares one transaction: either all rows are kept or, on any
            // failure, none are.
            __insertionAdapterOfBodyEntity.insert(entitys);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(BodyEntity entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle's count of changed rows is dropped, so callers cannot tell whether a row was
            // updated.
            __updateAdapterOfBodyEntity.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertOrUpdate(BodyEntity bodyEntity) {
        // Upsert logic is delegated to BodyDaoUpsert, which receives this DAO and so can call its
        // find, insert and update methods.
        BodyDaoUpsert.upsert(this, bodyEntity);
    }
}
