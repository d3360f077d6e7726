/*
 * Lists the data operations for HumanSegmentEntity records, mirroring the body and face DAOs:
 * first-row and by-time lookups, listing all, batch insert, update, deleting all and
 * insert-or-update.
 */
package com.weltetec.xt.detect.room.dao;

import com.weltetec.xt.detect.room.entities.HumanSegmentEntity;

import java.util.List;

public interface HumanSegmentDao {
    List<HumanSegmentEntity> findOne();

    HumanSegmentEntity find(long time);


    List<HumanSegmentEntity> findAll();

    void insertAll(HumanSegmentEntity... humanSegmentEntities);

    void update(HumanSegmentEntity humanSegmentEntity);

    void deleteAll();

    void insertOrUpdate(HumanSegmentEntity humanSegmentEntity);
}
