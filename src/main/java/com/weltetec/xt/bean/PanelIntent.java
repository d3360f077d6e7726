package com.weltetec.xt.bean;

import android.util.ArrayMap;

import java.util.Map;

/**
 * 面板intent数据
 */
public class PanelIntent {

    /**
     * 用于存放各种数据
     */
    public Map<String, Object> mMap = new ArrayMap<>();

}
