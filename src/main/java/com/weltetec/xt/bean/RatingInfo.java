/*
 * Shows rating only when open is set, versionCode is at least 103 and UserDataStore.getLuckyNum()
 * is below rewardRate.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.prefs.UserDataStore;

public class RatingInfo {

    public int versionCode;

    public int rewardRate;

    public boolean open;//是否打开

    @JsonIgnore
    public boolean shouldShowRating() {
        return open && versionCode >= 103 && UserDataStore.getLuckyNum() < rewardRate;
    }
}
