/*
 * Holds one satellite's prn, snr and usedInFix values, all fixed at construction, and carries them
 * across a Parcel.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GpsSatellite implements Parcelable {
    public static final Parcelable.Creator<GpsSatellite> CREATOR = new Parcelable.Creator<GpsSatellite>() {
        @Override
        public GpsSatellite createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: prn, snr, then the flag as an int, where any
            // nonzero value means true.
            return new GpsSatellite(in.readInt(), in.readFloat(), in.readInt() != 0);
        }

        @Override
        public GpsSatellite[] newArray(int size) {
            return new GpsSatellite[size];
        }
    };

    public final int prn;
    public final float snr;
    public final boolean usedInFix;

    public GpsSatellite(int prn, float snr, boolean usedInFix) {
        this.prn = prn;
        this.snr = snr;
        this.usedInFix = usedInFix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(prn);
        out.writeFloat(snr);
        // The boolean is written as 1 or 0 because the reader turns it back with != 0; changing
        // the order of these three writes breaks createFromParcel.
        out.writeInt(usedInFix ? 1 : 0);
    }
}
