/*
 * Bundles where a pro screen was opened from, an optional log prefix and three log lists, and
 * carries them between Android components as a Parcelable. Instances come only from the
 * newInstance factories or from a Parcel; the factories differ in which lists they create.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProParams implements Parcelable {

    public static final int FROM_SPLASH = 1;
    public static final int FROM_HOME = 2;
    public static final int FROM_SETTING = 3;
    public static final int FROM_EDIT = 4;
    public static final int FROM_SAVE = 5;
    public static final int FROM_RATE = 6;
    public static final int FROM_PRO = 7;
    public static final int FROM_CAMERA = 8;

    public int from;

    public String logPrefix;

    public List<String> enterLogs = null;
    public List<String> unlockLogs = null;
    public List<String> unlockTypeLogs = null;

    private ProParams() {
    }

    /**
     * All three lists stay null.
     */
    public static ProParams newInstance(int from) {
        ProParams proParams = new ProParams();
        proParams.from = from;
        return proParams;
    }

    /**
     * Creates three empty, growable lists; unlockTypeLogs starts with room for 6 entries but can
     * grow.
     */
    public static ProParams newInstance(int from, String logPrefix) {
        ProParams proParams = new ProParams();
        proParams.from = from;
        proParams.logPrefix = logPrefix;
        proParams.enterLogs = new ArrayList<>();
        proParams.unlockLogs = new ArrayList<>();
        proParams.unlockTypeLogs = new ArrayList<>(6);
        return proParams;
    }

    /**
     * Stores the caller's lists themselves, not copies, so later changes on either side are
     * shared; unlockTypeLogs stays null.
     */
    public static ProParams newInstance(int from, List<String> enterLogs,
                                        List<String> unlockLogs, String logPrefix) {
        ProParams proParams = new ProParams();
        proParams.from = from;
        proParams.logPrefix = logPrefix;
        proParams.enterLogs = enterLogs;
        proParams.unlockLogs = unlockLogs;
        return proParams;
    }

    /**
     * Arrays.asList gives fixed-size lists backed by the arrays, so add or remove on them throws
     * UnsupportedOperationException. Null arrays give null lists, and unlockTypeLogs stays null.
     */
    public static ProParams newInstance(int from, String[] enterLogs,
                                        String[] unlockLogs, String logPrefix) {
        ProParams proParams = new ProParams();
        proParams.from = from;
        proParams.logPrefix = logPrefix;
        proParams.enterLogs = enterLogs != null ? Arrays.asList(enterLogs) : null;
        proParams.unlockLogs = unlockLogs != null ? Arrays.asList(unlockLogs) : null;
        return proParams;
    }

    /**
     * Replaces any existing list with a fixed-size one, so later add calls on enterLogs throw.
     */
    public void toEnterLogs(String... enterLogs) {
        this.enterLogs = Arrays.asList(enterLogs);
    }

    public void toUnlockLogs(String... unlockLogs) {
        this.unlockLogs = Arrays.asList(unlockLogs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in ProParams(Parcel); a null list is
        // written as a marker and read back as null.
        dest.writeInt(this.from);
        dest.writeString(this.logPrefix);
        dest.writeStringList(this.enterLogs);
        dest.writeStringList(this.unlockLogs);
        dest.writeStringList(this.unlockTypeLogs);
    }

    public ProParams(Parcel in) {
        this.from = in.readInt();
        this.logPrefix = in.readString();
        // Lists read back are ArrayLists, so they are growable even if fixed-size lists were
        // written.
        this.enterLogs = in.createStringArrayList();
        this.unlockLogs = in.createStringArrayList();
        this.unlockTypeLogs = in.createStringArrayList();
    }

    public static final Parcelable.Creator<ProParams> CREATOR = new Parcelable.Creator<ProParams>() {
        @Override
        public ProParams createFromParcel(Parcel source) {
            return new ProParams(source);
        }

        @Override
        public ProParams[] newArray(int size) {
            return new ProParams[size];
        }
    };
}
