/*
 * Holds a layer number, a time range and a list of time-span beans. copyBeans refills the list
 * with new beans carrying only start and end times, while setRange sets the range and empties the
 * list.
 */
package app.sticker.track;

import com.weltetec.xt.bean.MantleInfoBean;

import java.util.ArrayList;
import java.util.List;

public class MantleTrack {
    public int layer = -1;
    public long startTime;
    public long endTime;
    public List<MantleInfoBean> beans = new ArrayList<>();

    public void copyBeans(List<MantleInfoBean> infoBeans) {
        beans.clear();
        for (MantleInfoBean infoBean : infoBeans) {
            MantleInfoBean cb = new MantleInfoBean();
            cb.setStartTime(infoBean.getStartTime());
            cb.setEndTime(infoBean.getEndTime());
            beans.add(cb);
        }
    }

    public void setRange(long start, long end) {
        startTime = start;
        endTime = end;
        beans.clear();
    }
}
