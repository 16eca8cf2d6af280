/*
 * Stand-in for the NME engine's HaxeObject: a handle to an object of the Haxe game layer, which
 * is not part of this project. Each call is handed to call(function, args); the game layer's
 * part (the start example, a test) overrides it. Parcelling keeps the handle, so an object read
 * back from a parcel is the same live object.
 */
package org.velritor.nme;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HaxeObject implements Parcelable {

    private static final List<HaxeObject> sHandles = new ArrayList<HaxeObject>();

    private final int mHandle;

    public HaxeObject() {
        synchronized (sHandles) {
            mHandle = sHandles.size();
            sHandles.add(this);
        }
    }

    public Object call0(String pFunction) {
        return call(pFunction);
    }

    public Object call1(String pFunction, Object pArg0) {
        return call(pFunction, pArg0);
    }

    public Object call2(String pFunction, Object pArg0, Object pArg1) {
        return call(pFunction, pArg0, pArg1);
    }

    public Object call3(String pFunction, Object pArg0, Object pArg1, Object pArg2) {
        return call(pFunction, pArg0, pArg1, pArg2);
    }

    /** The Haxe function that runs for a call; this default only logs it and answers null. */
    protected Object call(String pFunction, Object... pArgs) {
        Log.i("HaxeObject", pFunction + Arrays.toString(pArgs));
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mHandle);
    }

    public static final Parcelable.Creator<HaxeObject> CREATOR = new Parcelable.Creator<HaxeObject>() {
        @Override
        public HaxeObject createFromParcel(Parcel source) {
            synchronized (sHandles) {
                return sHandles.get(source.readInt());
            }
        }

        @Override
        public HaxeObject[] newArray(int size) {
            return new HaxeObject[size];
        }
    };
}
