/*
 * Carries a menu's name, id and usedPro flag, and implements Android's Parcelable so it can travel
 * inside a Bundle or Intent.
 */
package com.weltetec.xt.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class IntentMenu implements Parcelable {

    public String name;
    public int menuId;
    public boolean usedPro;

    public IntentMenu(String name, int menuId, boolean usedPro) {
        this.name = name;
        this.menuId = menuId;
        this.usedPro = usedPro;
    }

    /**
     * Reads fields in the order writeToParcel writes them: string, then int, then byte. Changing
     * one order without the other shifts every later value.
     */
    protected IntentMenu(Parcel in) {
        name = in.readString();
        menuId = in.readInt();
        // Any nonzero byte reads back as true, which matches the 1 or 0 written below.
        usedPro = in.readByte() != 0;
    }

    public static final Creator<IntentMenu> CREATOR = new Creator<IntentMenu>() {
        @Override
        public IntentMenu createFromParcel(Parcel in) {
            return new IntentMenu(in);
        }

        @Override
        public IntentMenu[] newArray(int size) {
            return new IntentMenu[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(menuId);
        dest.writeByte((byte) (usedPro ? 1 : 0));
    }
}
