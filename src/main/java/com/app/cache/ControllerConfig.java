/*
 * Carries one controller mapping (active flag, type, index, forward and reversed flags, dead zone)
 * through an Android Parcel. The Parcel constructor reads six ints in the same order writeToParcel
 * writes them, so any field added or moved in one must be matched in the other. CREATOR rebuilds
 * instances through that constructor.
 */
package com.app.cache;

import android.os.Parcel;
import android.os.Parcelable;

public class ControllerConfig implements Parcelable {
    private boolean active = false;
    private int type;
    private int index;
    private boolean forward;
    private int deadZone;
    private boolean reversed;
    public static final Parcelable.Creator<ControllerConfig> CREATOR = new Parcelable.Creator<ControllerConfig>() {
        @Override
        public final ControllerConfig createFromParcel(Parcel in) {
            return new ControllerConfig(in);
        }

        @Override
        public final ControllerConfig[] newArray(int size) {
            return new ControllerConfig[size];
        }
    };

    /**
     * A fresh config starts inactive, forward and not reversed, with index -1 and type and dead
     * zone 0.
     */
    public ControllerConfig() {
        this.index = -1;
        this.type = 0;
        this.forward = true;
        this.deadZone = 0;
        this.reversed = false;
    }

    // forward is stored as 1 (true) / 2 (false), reversed as 2 (true) / 1 (false)
    public ControllerConfig(Parcel in) {
        // Only 1 reads as active, and only 2 turns forward off or reversed on, so a 0 read in any
        // flag slot gives active false, forward true and reversed false.
        this.active = in.readInt() == 1;
        this.type = in.readInt();
        this.index = in.readInt();
        this.forward = in.readInt() != 2;
        this.deadZone = in.readInt();
        this.reversed = in.readInt() == 2;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getDeadZone() {
        return this.deadZone;
    }

    public boolean isReversed() {
        return this.reversed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(active ? 1 : 0);
        out.writeInt(this.type);
        out.writeInt(this.index);
        out.writeInt(this.forward ? 1 : 2);
        out.writeInt(this.deadZone);
        out.writeInt(this.reversed ? 2 : 1);
    }
}
