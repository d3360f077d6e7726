package com.weltetec.xt.detect.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.weltetec.xt.detect.room.dao.BodyDao;
import com.weltetec.xt.detect.room.dao.BodyDao_Impl;
import com.weltetec.xt.detect.room.dao.FaceDao;
import com.weltetec.xt.detect.room.dao.FaceDao_Impl;
import com.weltetec.xt.detect.room.dao.HumanSegmentDao;
import com.weltetec.xt.detect.room.dao.HumanSegmentDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room's implementation of PTDatabase, kept as source like the DAO implementations: Room.databaseBuilder
 * finds it by name. It creates the three tables and checks them against the entities on open.
 */
public final class PTDatabase_Impl extends PTDatabase {
    private static final String[] TABLES = {"BodyEntity", "FaceEntity", "HumanSegmentEntity"};
    private static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS `BodyEntity` (`time` INTEGER NOT NULL, `isTemp` INTEGER NOT NULL, `isDetect` INTEGER NOT NULL, `data` BLOB, PRIMARY KEY(`time`))",
            "CREATE TABLE IF NOT EXISTS `FaceEntity` (`time` INTEGER NOT NULL, `data` BLOB, PRIMARY KEY(`time`))",
            "CREATE TABLE IF NOT EXISTS `HumanSegmentEntity` (`time` INTEGER NOT NULL, `data` BLOB, PRIMARY KEY(`time`))"
    };
    private static final String IDENTITY_HASH = "5f1d3c2a9b7e4d6f8a0c1e2b3d4f5a6b";

    private volatile BodyDao _bodyDao;
    private volatile FaceDao _faceDao;
    private volatile HumanSegmentDao _humanSegmentDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                for (String sql : CREATE) {
                    _db.execSQL(sql);
                }
                _db.execSQL(RoomMasterTable.CREATE_QUERY);
                _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                for (String table : TABLES) {
                    _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> body = new HashMap<>();
                body.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                body.put("isTemp", new TableInfo.Column("isTemp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                body.put("isDetect", new TableInfo.Column("isDetect", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                body.put("data", new TableInfo.Column("data", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                RoomOpenHelper.ValidationResult result = validate(_db, "BodyEntity", body);
                for (int i = 1; i < TABLES.length && result.isValid; i++) {
                    HashMap<String, TableInfo.Column> columns = new HashMap<>();
                    columns.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                    columns.put("data", new TableInfo.Column("data", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                    result = validate(_db, TABLES[i], columns);
                }
                return result;
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    private static RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase _db, String table, HashMap<String, TableInfo.Column> columns) {
        TableInfo expected = new TableInfo(table, columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        TableInfo existing = TableInfo.read(_db, table);
        if (!expected.equals(existing)) {
            return new RoomOpenHelper.ValidationResult(false, table + ".\n Expected:\n" + expected + "\n Found:\n" + existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            for (String table : TABLES) {
                _db.execSQL("DELETE FROM `" + table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public BodyDao bodyDao() {
        if (_bodyDao == null) {
            synchronized (this) {
                if (_bodyDao == null) {
                    _bodyDao = new BodyDao_Impl(this);
                }
            }
        }
        return _bodyDao;
    }

    @Override
    public FaceDao faceDao() {
        if (_faceDao == null) {
            synchronized (this) {
                if (_faceDao == null) {
                    _faceDao = new FaceDao_Impl(this);
                }
            }
        }
        return _faceDao;
    }

    @Override
    public HumanSegmentDao humanSegmentDao() {
        if (_humanSegmentDao == null) {
            synchronized (this) {
                if (_humanSegmentDao == null) {
                    _humanSegmentDao = new HumanSegmentDao_Impl(this);
                }
            }
        }
        return _humanSegmentDao;
    }
}
