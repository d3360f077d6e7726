package com.weltetec.xt.detect.room.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.util.AppContextHolder;
import com.weltetec.xt.detect.room.dao.BodyDao;
import com.weltetec.xt.detect.room.dao.FaceDao;
import com.weltetec.xt.detect.room.dao.HumanSegmentDao;
import com.weltetec.xt.detect.room.entities.BodyEntity;
import com.weltetec.xt.detect.room.entities.FaceEntity;
import com.weltetec.xt.detect.room.entities.HumanSegmentEntity;

/**
 * The detection cache: faces, bodies and person masks by frame time. DBExecutor opens it and uses it
 * on its one thread.
 */
@Database(entities = {BodyEntity.class, FaceEntity.class, HumanSegmentEntity.class}, version = 1, exportSchema = false)
public abstract class PTDatabase extends RoomDatabase {
    public static final String NAME = "pt_detect.db";

    public abstract BodyDao bodyDao();

    public abstract FaceDao faceDao();

    public abstract HumanSegmentDao humanSegmentDao();

    public static PTDatabase build() {
        return Room.databaseBuilder(AppContextHolder.context, PTDatabase.class, NAME).build();
    }
}
