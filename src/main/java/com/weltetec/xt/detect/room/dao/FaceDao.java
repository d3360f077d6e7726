/*
 * Declares the FaceEntity operations: first row, lookup by time, full list, batch insert, update,
 * delete all and an insert-or-update entry point.
 */
package com.weltetec.xt.detect.room.dao;

import com.weltetec.xt.detect.room.entities.FaceEntity;

import java.util.List;

public interface FaceDao {
    List<FaceEntity> findOne();

    FaceEntity find(long time);


    List<FaceEntity> findAll();

    void insertAll(FaceEntity... faceEntities);

    void update(FaceEntity faceEntity);

    void deleteAll();

    void insertOrUpdate(FaceEntity faceEntity);
}
