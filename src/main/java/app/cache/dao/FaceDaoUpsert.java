/*
 * Inserts or updates a face row, choosing insert when no row exists for its time key and update
 * otherwise.
 */
package app.cache.dao;

import com.weltetec.xt.detect.room.dao.FaceDao;
import com.weltetec.xt.detect.room.entities.FaceEntity;

public final class FaceDaoUpsert {
    public static void upsert(final FaceDao dao, final FaceEntity entity) {
        if (dao.find(entity.time) == null) {
            dao.insertAll(entity);
        } else {
            dao.update(entity);
        }
    }
}
