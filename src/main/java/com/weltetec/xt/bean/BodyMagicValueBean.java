/*
 * Maps a position p to a value v through a list of points kept sorted by p, using straight-line
 * interpolation between neighbours and clamping to the end values outside the range.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BodyMagicValueBean {

    public List<VPBean> vpBeans;

    public BodyMagicValueBean(VPBean... vp) {
        // Arrays.asList gives a fixed-size list backed by the given array, and sorting it reorders
        // that array too.
        vpBeans = Arrays.asList(vp);

        Collections.sort(vpBeans, new Comparator<VPBean>() {
            @Override
            public int compare(VPBean o1, VPBean o2) {
                return Float.compare(o1.p, o2.p);
            }
        });
    }

    /**
     * 根据p坐标得到一个v的值
     */
    @JsonIgnore
    public float getV(float p) {
        // Example: points (0, 0) and (1, 10) with p 0.25 give 0 + 10 * 0.25 = 2.5; p -1 gives 0, p
        // 2 gives 10, and an empty list gives 0.
        VPBean left = null;
        VPBean right = null;
        for (int i = 0; i < vpBeans.size(); i++) {
            VPBean vp = vpBeans.get(i);
            int compare = Float.compare(p, vp.p);
            if (compare < 0) {
                right = vp;
                break;
            } else if (compare == 0) {
                return vp.v;
            } else {
                left = vp;
            }
        }

        if (left == null && right == null) {
            return 0;
        }

        if (left == null) {
            return right.v;
        } else if (right == null) {
            return left.v;
        }

        // right.p is above p and left.p below it, so the divisor is never zero.
        float v = left.v + (right.v - left.v) * ((p - left.p) / (right.p - left.p));

        return v;
    }

    public BodyMagicValueBean instanceCopy() {
        BodyMagicValueBean bean = new BodyMagicValueBean();
        bean.vpBeans = new ArrayList<>();
        for (VPBean vpBean : vpBeans) {
            bean.vpBeans.add(vpBean.instanceCopy());
        }
        return bean;
    }

    public static class VPBean {
        public float p;
        public float v;

        public VPBean(float p, float v) {
            this.p = p;
            this.v = v;
        }

        public VPBean instanceCopy() {
            return new VPBean(p, v);
        }
    }
}
