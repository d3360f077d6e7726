/*
 * Extends PencilMenuAdapter with two special rows: a back row at index 0, and a divider row at
 * whatever index divideIndex holds. getItemViewType compares each position with those indexes.
 * setData and setDataWithBack reset them before passing the list to the parent.
 */
package com.weltetec.xt.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ClickableViewHolder;
import app.ui.adapter.PencilMenuAdapter;

import java.util.List;

public class RemodeAdapter extends PencilMenuAdapter {
    /**
     * Index shown as the divider row; -1 means none. The shown methods only ever set it to -1.
     */
    public int divideIndex = -1;
    public int backIndex = -1;

    /**
     * Marks position 0 as the BACK row and clears the divider.
     */
    public void setDataWithBack(List<MenuBean> beans) {
        divideIndex = -1;
        backIndex = 0;
        super.setData(beans);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == divideIndex) {
            return RemodeType.DIVIDE.ordinal();
        } else if (position == backIndex) {
            return RemodeType.BACK.ordinal();
        } else {
            return RemodeType.NORMAL.ordinal();
        }
    }

    @Override
    public void setData(List<MenuBean> beans) {
        divideIndex = -1;
        backIndex = -1;
        super.setData(beans);
    }

    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == RemodeType.DIVIDE.ordinal()) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(itemView);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    public enum RemodeType {
        NORMAL,
        DIVIDE,
        BACK,
    }

    /**
     * Holder for the divider layout, with no bind logic of its own.
     */
    public static class DividerViewHolder extends ClickableViewHolder<MenuBean> {

        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
