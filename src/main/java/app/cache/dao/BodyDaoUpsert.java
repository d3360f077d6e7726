/*
 * Inserts or updates a body row: it looks the row up by its time key, inserting when none exists
 * and updating otherwise.
 */
package app.cache.dao;

import com.weltetec.xt.detect.room.dao.BodyDao;
import com.weltetec.xt.detect.room.entities.BodyEntity;

public final class BodyDaoUpsert {

    public static void upsert(final BodyDao dao, final BodyEntity entity) {
        if (dao.find(entity.time) == null) {
            dao.insertAll(entity);
        } else {
            dao.update(entity);
        }
    }
}
