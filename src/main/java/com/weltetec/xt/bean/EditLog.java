/*
 * Bundles eight optional log strings for the edit and pay pages, so they can travel between
 * Android components as a Parcelable.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EditLog implements Parcelable {
    public String playLog;
    public String saveLog;
    public String modelEditLog;
    public String modelEditDoneLog;
    public String enterLog;
    public String backLog;
    public String paypageEnterLog;
    public String paypageUnlockLog;

    public EditLog() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written in field order and read back in the same order by EditLog(Parcel).
        // Parcel.writeString accepts null and readString returns it, so unset fields arrive as
        // null. A new field needs a matching write and read at the same position.
        dest.writeString(this.playLog);
        dest.writeString(this.saveLog);
        dest.writeString(this.modelEditLog);
        dest.writeString(this.modelEditDoneLog);
        dest.writeString(this.enterLog);
        dest.writeString(this.backLog);
        dest.writeString(this.paypageEnterLog);
        dest.writeString(this.paypageUnlockLog);
    }

    public EditLog(Parcel in) {
        this.playLog = in.readString();
        this.saveLog = in.readString();
        this.modelEditLog = in.readString();
        this.modelEditDoneLog = in.readString();
        this.enterLog = in.readString();
        this.backLog = in.readString();
        this.paypageEnterLog = in.readString();
        this.paypageUnlockLog = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild an EditLog from a Parcel, and newArray only
     * allocates an empty array.
     */
    public static final Creator<EditLog> CREATOR = new Creator<EditLog>() {
        @Override
        public EditLog createFromParcel(Parcel source) {
            return new EditLog(source);
        }

        @Override
        public EditLog[] newArray(int size) {
            return new EditLog[size];
        }
    };
}
