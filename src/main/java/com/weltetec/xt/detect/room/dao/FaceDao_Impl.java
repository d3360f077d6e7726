/*
 * Stores FaceEntity objects in the FaceEntity table through Room, using just two columns, time and
 * data. The insert and update adapters and a shared delete statement are built once in the
 * constructor and reused. Each write runs in its own transaction, which rolls back on any
 * exception. Reads bind a pooled query, copy each cursor row into a new FaceEntity with NULL data
 * mapped to null, and release the cursor and query in finally.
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

import com.weltetec.xt.detect.room.entities.FaceEntity;

import app.cache.dao.FaceDaoUpsert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FaceDao_Impl implements FaceDao {
    /**
     * The Room database that supplies transactions, statement compilation and queries for every
     * method here.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<FaceEntity> __insertionAdapterOfFaceEntity;

    private final EntityDeletionOrUpdateAdapter<FaceEntity> __updateAdapterOfFaceEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public FaceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFaceEntity =
                new EntityInsertionAdapter<FaceEntity>(__db) {
                    @Override
                    public String createQuery() {
                        // Parameters follow this column order: 1 time, 2 data. OR ABORT makes a
                        // constraint violation throw out of insertAll before the commit.
                        return "INSERT OR ABORT INTO `FaceEntity` (`time`,`data`) VALUES (?,?)";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement stmt, FaceEntity value) {
                        stmt.bindLong(1, value.time);
                        // Null face data is written as SQL NULL rather than as an empty blob.
                        if (value.data == null) {
                            stmt.bindNull(2);
                        } else {
                            stmt.bindBlob(2, value.data);
                        }
                    }
                };
        this.__updateAdapterOfFaceEntity =
                new EntityDeletionOrUpdateAdapter<FaceEntity>(__db) {
                    @Override
                    public String createQuery() {
                        // The WHERE clause uses the entity's own time, so update cannot change
                        // time: the same value is rewritten, and parameter 3 repeats it.
                        return "UPDATE OR ABORT `FaceEntity` SET `time` = ?,`data` = ? WHERE `time` = ?";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement stmt, FaceEntity value) {
                        stmt.bindLong(1, value.time);
                        if (value.data == null) {
                            stmt.bindNull(2);
                        } else {
                            stmt.bindBlob(2, value.data);
                        }
                        stmt.bindLong(3, value.time);
                    }
                };
        this.__preparedStmtOfDeleteAll =
                new SharedSQLiteStatement(__db) {
                    @Override
                    public String createQuery() {
                        // SQLite matches table names case-insensitively, so this clears the
                        // FaceEntity table.
                        final String _query = "DELETE FROM faceentity";
                        return _query;
                    }
                };
    }

    /**
     * No converters are listed because time is a long and data is a byte array, and both are bound
     * directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteAll() {
        // Fails fast if this blocking method is called while a suspending Room transaction is
        // open.
        __db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally, so the shared statement is not
        // held after an exception.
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
    public FaceEntity find(long time) {
        final String _sql = "SELECT * FROM faceentity WHERE time = ?";
        // Borrowed from Room's query pool with room for one argument, the time being looked up.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, time);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            // Both columns must be in the result, or getColumnIndexOrThrow throws before any row
            // is read.
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final FaceEntity _result;
            // No matching row returns null; if more than one row has this time, only the first is
            // mapped.
            if (_cursor.moveToFirst()) {
                _result = new FaceEntity();
                _result.time = _cursor.getLong(_cursorIndexOfTime);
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
    public List<FaceEntity> findAll() {
        final String _sql = "SELECT * FROM faceentity";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            // For an empty table the loop never runs and an empty list is returned.
            final List<FaceEntity> _result = new ArrayList<FaceEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final FaceEntity _item;
                _item = new FaceEntity();
                _item.time = _cursor.getLong(_cursorIndexOfTime);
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
    public List<FaceEntity> findOne() {
        // Without ORDER BY, SQLite picks which row LIMIT 1 keeps, so callers get an empty list or
        // one unspecified face.
        final String _sql = "SELECT * FROM faceentity limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final List<FaceEntity> _result = new ArrayList<FaceEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final FaceEntity _item;
                _item = new FaceEntity();
                _item.time = _cursor.getLong(_cursorIndexOfTime);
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
    public void insertAll(FaceEntity... entitys) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All entities in the call share one transaction, so one failed insert discards the
            // rest.
            __insertionAdapterOfFaceEntity.insert(entitys);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(FaceEntity entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle's affected-row count is not returned; an entity with no matching time leaves
            // the table unchanged.
            __updateAdapterOfFaceEntity.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertOrUpdate(FaceEntity faceEntity) {
        // Combining find, insert and update is left to FaceDaoUpsert, which is given this DAO.
        FaceDaoUpsert.upsert(this, faceEntity);
    }
}
