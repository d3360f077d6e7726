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

import com.weltetec.xt.detect.room.entities.HumanSegmentEntity;

import app.cache.dao.HumanSegmentDaoUpsert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Same pattern as the face DAO: `time` and `data` columns, transactional writes, reads that close their
 * cursor in finally.
 */
public final class HumanSegmentDao_Impl implements HumanSegmentDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<HumanSegmentEntity> __insertionAdapterOfHumanSegmentEntity;

    private final EntityDeletionOrUpdateAdapter<HumanSegmentEntity> __updateAdapterOfHumanSegmentEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public HumanSegmentDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHumanSegmentEntity =
                new EntityInsertionAdapter<HumanSegmentEntity>(__db) {
                    @Override
                    public String createQuery() {
                        return "INSERT OR ABORT INTO `HumanSegmentEntity` (`time`,`data`) VALUES (?,?)";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement stmt, HumanSegmentEntity value) {
                        stmt.bindLong(1, value.time);
                        if (value.data == null) {
                            stmt.bindNull(2);
                        } else {
                            stmt.bindBlob(2, value.data);
                        }
                    }
                };
        this.__updateAdapterOfHumanSegmentEntity =
                new EntityDeletionOrUpdateAdapter<HumanSegmentEntity>(__db) {
                    @Override
                    public String createQuery() {
                        return "UPDATE OR ABORT `HumanSegmentEntity` SET `time` = ?,`data` = ? WHERE `time` = ?";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement stmt, HumanSegmentEntity value) {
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
                        final String _query = "DELETE FROM humansegmententity";
                        return _query;
                    }
                };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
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
    public HumanSegmentEntity find(long time) {
        final String _sql = "SELECT * FROM humansegmententity WHERE time = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, time);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final HumanSegmentEntity _result;
            if (_cursor.moveToFirst()) {
                _result = new HumanSegmentEntity();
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
    public List<HumanSegmentEntity> findAll() {
        final String _sql = "SELECT * FROM humansegmententity";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final List<HumanSegmentEntity> _result = new ArrayList<HumanSegmentEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HumanSegmentEntity _item;
                _item = new HumanSegmentEntity();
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
    public List<HumanSegmentEntity> findOne() {
        final String _sql = "SELECT * FROM humansegmententity limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final List<HumanSegmentEntity> _result = new ArrayList<HumanSegmentEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final HumanSegmentEntity _item;
                _item = new HumanSegmentEntity();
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
    public void insertAll(HumanSegmentEntity... entitys) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfHumanSegmentEntity.insert(entitys);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(HumanSegmentEntity entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfHumanSegmentEntity.handle(entity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertOrUpdate(HumanSegmentEntity humanSegmentEntity) {
        HumanSegmentDaoUpsert.upsert(this, humanSegmentEntity);
    }
}
