/*
 * Defines how callers read, add, change and clear BodyEntity records, with single lookups keyed by
 * a time value and a combined insert-or-update.
 */
package com.weltetec.xt.detect.room.dao;

import com.weltetec.xt.detect.room.entities.BodyEntity;

import java.util.List;

public interface BodyDao {
    List<BodyEntity> findOne();

    BodyEntity find(long time);

    List<BodyEntity> findAll();

    void insertAll(BodyEntity... bodyEntities);

    void update(BodyEntity bodyEntity);

    void deleteAll();

    void insertOrUpdate(BodyEntity bodyEntity);
}
