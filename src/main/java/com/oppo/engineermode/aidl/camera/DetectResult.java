/*
 * Holds a fixed number of entries as three parallel arrays (key, value, flag) that share one
 * index, and carries them across binder calls as a Parcelable. A sender sizes the arrays with the
 * int constructor, fills slots with setEntry, and writeToParcel emits the count and then the three
 * arrays. CREATOR rebuilds an instance through readFromParcel, which reads the same fields in the
 * same order.
 */
package com.oppo.engineermode.aidl.camera;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class DetectResult implements Parcelable {
    public static final Parcelable.Creator<DetectResult> CREATOR = new Parcelable.Creator<DetectResult>() {
        @Override // android.os.Parcelable.Creator
        public DetectResult createFromParcel(Parcel parcel) {
            return new DetectResult(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DetectResult[] newArray(int i) {
            return new DetectResult[i];
        }
    };
    private int count;
    private String[] keys;
    private String[] values;
    private boolean[] flags;

    public DetectResult(int i) {
        this.count = i;
        this.keys = new String[this.count];
        this.values = new String[this.count];
        this.flags = new boolean[this.count];
    }

    protected DetectResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * index must be below the count given to the constructor. Otherwise the array store throws.
     */
    public void setEntry(int index, String key, String value, boolean flag) {
        this.keys[index] = key;
        this.values[index] = value;
        this.flags[index] = flag;
    }

    public void readFromParcel(Parcel parcel) {
        int n = parcel.readInt();
        // Rejects a negative count or one larger than the bytes still unread before anything is
        // allocated; for example, a count of 500 with 200 bytes left throws.
        if (n < 0 || n > parcel.dataAvail()) {
            throw new BadParcelableException("Invalid entry count: " + n);
        }
        this.count = n;
        this.keys = new String[this.count];
        // Each array is sized to count first because readStringArray and readBooleanArray fill the
        // array they are given, and writeToParcel always writes arrays of count elements.
        parcel.readStringArray(this.keys);
        this.values = new String[this.count];
        parcel.readStringArray(this.values);
        this.flags = new boolean[this.count];
        parcel.readBooleanArray(this.flags);
    }

    public boolean isEmpty() {
        // Keys are not checked, so an instance built with count 3 but never filled is not empty,
        // while count 0 is.
        return this.count <= 0 || this.values == null || this.flags == null || this.values.length == 0 || this.flags.length == 0;
    }

    public boolean[] getFlags() {
        // Returns the internal array, so writes through it change this result.
        return this.flags;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.count);
        parcel.writeStringArray(this.keys);
        parcel.writeStringArray(this.values);
        parcel.writeBooleanArray(this.flags);
    }
}
