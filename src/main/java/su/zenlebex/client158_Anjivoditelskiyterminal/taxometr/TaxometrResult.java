/*
 * Carries a stopped trip's fare total and its receipt lines between components through a Parcel.
 * The total travels as its plain decimal string, so its scale and digits come back unchanged, and
 * getPayable rounds it to whole units.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.taxometr;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/** A stopped trip's fare and its receipt lines. */
public class TaxometrResult implements Parcelable {
    public static final Parcelable.Creator<TaxometrResult> CREATOR = new Parcelable.Creator<TaxometrResult>() {
        @Override
        public TaxometrResult createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: the total string first, then the list.
            // Swapping either side breaks every read.
            return new TaxometrResult(new BigDecimal(in.readString()), in.createStringArrayList());
        }

        @Override
        public TaxometrResult[] newArray(int size) {
            return new TaxometrResult[size];
        }
    };

    private final BigDecimal total;
    public List<String> details;

    public TaxometrResult(BigDecimal total, List<String> details) {
        this.total = total;
        this.details = details;
    }

    public BigDecimal getTotal() {
        return total;
    }

    /** The total rounded to whole currency units, half up. */
    public BigDecimal getPayable() {
        // For example, 150.50 becomes 151 and 150.49 becomes 150.
        return total.setScale(0, RoundingMode.HALF_UP);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(total.toPlainString());
        out.writeStringList(details);
    }
}
