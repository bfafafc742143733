/*
 * Carries a command name with its string fields and can cross a Parcel.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A server line the service does not handle itself: its name and its fields. */
public class SkatCommand implements Parcelable {
    public static final Parcelable.Creator<SkatCommand> CREATOR = new Parcelable.Creator<SkatCommand>() {
        @Override
        public SkatCommand createFromParcel(Parcel in) {
            // Reads the name first, then the array, matching writeToParcel; createStringArray
            // returns a new array, or null if a null array was written.
            return new SkatCommand(in.readString(), in.createStringArray());
        }

        @Override
        public SkatCommand[] newArray(int size) {
            return new SkatCommand[size];
        }
    };

    private final String name;
    private final String[] args;

    public SkatCommand(String name, String[] args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public String[] getArgs() {
        // Returns the stored array itself, so changes made to it show in this command.
        return args;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeStringArray(args);
    }
}
