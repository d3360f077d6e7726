/*
 * Holds one round's point-drag edit as a pair of point groups, the state before and after, and
 * copies it by building new groups.
 */
package com.weltetec.xt.model.image;

import app.gl.effect.points.PointGroup;

/**
 * 点线拖动的操作信息
 */
public class RoundPointDragInfo extends RoundBaseInfo{


    public static class DragOp{
        public PointGroup lastInfo;
        //编辑操作后的最终结果
        public PointGroup curInfo;


        public DragOp() {
        }

        /**
         * Both groups of the source must be set, since each is passed to a new PointGroup.
         */
        public DragOp(DragOp dragOp){
            this.lastInfo = new PointGroup(dragOp.lastInfo);
            this.curInfo = new PointGroup(dragOp.curInfo);
        }

        /**
         * Only the starting group is copied; curInfo stays null until it is assigned.
         */
        public DragOp(PointGroup group) {
            this.lastInfo = new PointGroup(group);
        }
    }

    public DragOp dragOp;

    @Override
    public RoundPointDragInfo instanceCopy() {
        RoundPointDragInfo copy = new RoundPointDragInfo(roundId);
        // A round with no drag op copies to one with none.
        copy.dragOp = dragOp == null ? null : new DragOp(dragOp);
        return copy;
    }

    public RoundPointDragInfo() {}

    public RoundPointDragInfo(int roundId) {
        super(roundId);
    }
}
