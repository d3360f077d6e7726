/*
 * Plain holder for display switches (including Ramadan and summer-sale flags), start and end
 * times, country ISO lists, download counts and an update time, all as public fields; the getters
 * add no logic beyond returning a field.
 */
package com.weltetec.xt.bean;

import java.util.List;

public class DraneTraConfig {

    public boolean showDraneTra;

    public boolean showSummerSale;

    public boolean showRamadan;
    public boolean showSprintActivity;

    public long ramadanStartTime;

    public long ramadanEndTime;


    public List<String> countryIso;

    public List<String> developedCountryIso;

    public int downloads;

    public int dailyDownloads;

    public long startTime;

    public long endTime;

    public long summerSaleStartTime;
    public long summerSaleEndTime;
    public long updateTime;

    public boolean isShowRamadan() {
        return showSummerSale;
    }

    public long getRamadanStartTime() {
        return summerSaleStartTime;
    }

    public long getRamadanEndTime() {
        return summerSaleEndTime;
    }

    public List<String> getCountryIso() {
        return countryIso;
    }

    public List<String> getDevelopedCountryIso() {
        return developedCountryIso;
    }
}
