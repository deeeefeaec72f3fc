// Stand-in for AltBeacon Region: a unique id and up to three identifiers (null = any) a beacon must match.
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Region implements Parcelable, Serializable {
    protected final String mUniqueId;
    protected final List<Identifier> mIdentifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        mUniqueId = uniqueId;
        mIdentifiers = new ArrayList<>(Arrays.asList(id1, id2, id3));
    }

    protected Region(Parcel in) {
        mUniqueId = in.readString();
        int size = in.readInt();
        mIdentifiers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String value = in.readString();
            mIdentifiers.add(value == null ? null : Identifier.parse(value));
        }
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public Identifier getId1() {
        return mIdentifiers.get(0);
    }

    public Identifier getId2() {
        return mIdentifiers.get(1);
    }

    public Identifier getId3() {
        return mIdentifiers.get(2);
    }

    /**
     * Only identifiers are compared here, and a non-null region identifier with no beacon
     * identifier at that position fails the match. AltBeacon's Region also holds an optional
     * Bluetooth address and, when it is set, rejects beacons whose address differs; this stub has
     * no field for it.
     */
    public boolean matchesBeacon(Beacon beacon) {
        List<Identifier> beaconIds = beacon.getIdentifiers();
        for (int i = 0; i < mIdentifiers.size(); i++) {
            Identifier id = mIdentifiers.get(i);
            if (id != null && (beaconIds.size() <= i || !id.equals(beaconIds.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Regions are the same region when their unique ids are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Region && mUniqueId.equals(((Region) o).mUniqueId);
    }

    @Override
    public int hashCode() {
        return mUniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id1: " + getId1() + " id2: " + getId2() + " id3: " + getId3();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUniqueId);
        out.writeInt(mIdentifiers.size());
        for (Identifier identifier : mIdentifiers) {
            out.writeString(identifier == null ? null : identifier.toString());
        }
    }

    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
