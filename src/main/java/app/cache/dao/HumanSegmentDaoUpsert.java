/*
 * Inserts or updates a human-segment row: it looks the row up by its time key and inserts when
 * none exists, otherwise updates.
 */
package app.cache.dao;

import com.weltetec.xt.detect.room.dao.HumanSegmentDao;
import com.weltetec.xt.detect.room.entities.HumanSegmentEntity;

public final class HumanSegmentDaoUpsert {

    public static void upsert(final HumanSegmentDao dao, final HumanSegmentEntity entity) {
        if (dao.find(entity.time) == null) {
            dao.insertAll(entity);
        } else {
            dao.update(entity);
        }
    }
}
