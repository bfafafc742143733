/*
 * Holds one immutable taximeter reading and carries it across a Parcel.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/** One taximeter reading: price, distance in metres, duration and waiting in seconds. */
public class TaximeterData implements Parcelable {
    public static final Parcelable.Creator<TaximeterData> CREATOR = new Parcelable.Creator<TaximeterData>() {
        @Override
        public TaximeterData createFromParcel(Parcel in) {
            // Reads the price text first, then distance, duration and waiting, in the order
            // writeToParcel uses.
            return new TaximeterData(new BigDecimal(in.readString()), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public TaximeterData[] newArray(int size) {
            return new TaximeterData[size];
        }
    };

    public final BigDecimal price;
    public final int distance;
    public final int duration;
    public final int waiting;

    public TaximeterData(BigDecimal price, int distance, int duration, int waiting) {
        this.price = price;
        this.distance = distance;
        this.duration = duration;
        this.waiting = waiting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as plain digits, e.g. 1E+3 goes out as "1000", and new BigDecimal reads it back
        // with the same value. A null price throws NullPointerException here, so price must be
        // set.
        out.writeString(price.toPlainString());
        out.writeInt(distance);
        out.writeInt(duration);
        out.writeInt(waiting);
    }
}
