// Stand-in for AltBeacon Beacon (the AltBeacon library is not served): identifiers, RSSI, transmit power and the
// distance estimated from them. Test hook: Beacon.Builder makes beacons to feed to BeaconManager.
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Beacon implements Parcelable {
    protected List<Identifier> mIdentifiers;
    protected int mRssi;
    protected int mTxPower;

    protected Beacon() {
        mIdentifiers = new ArrayList<>();
    }

    protected Beacon(Beacon otherBeacon) {
        mIdentifiers = new ArrayList<>(otherBeacon.mIdentifiers);
        mRssi = otherBeacon.mRssi;
        mTxPower = otherBeacon.mTxPower;
    }

    protected Beacon(Parcel in) {
        int size = in.readInt();
        mIdentifiers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String value = in.readString();
            mIdentifiers.add(value == null ? null : Identifier.parse(value));
        }
        mRssi = in.readInt();
        mTxPower = in.readInt();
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

    public List<Identifier> getIdentifiers() {
        return Collections.unmodifiableList(mIdentifiers);
    }

    public int getRssi() {
        return mRssi;
    }

    public int getTxPower() {
        return mTxPower;
    }

    /** Metres, from the curve AltBeacon fits RSSI against the power measured at one metre. */
    public double getDistance() {
        if (mRssi == 0) {
            return -1.0;
        }
        // AltBeacon computes distance with its configured calculator, by default chosen per device
        // model, from a running average of RSSI; here it is always this one curve on the latest
        // RSSI.
        double ratio = mRssi * 1.0 / mTxPower;
        return ratio < 1.0 ? Math.pow(ratio, 10) : 0.42093 * Math.pow(ratio, 6.9476) + 0.54992;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && mIdentifiers.equals(((Beacon) o).mIdentifiers);
    }

    @Override
    public int hashCode() {
        return mIdentifiers.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mIdentifiers.size(); i++) {
            sb.append(i == 0 ? "" : " ").append("id").append(i + 1).append(": ").append(mIdentifiers.get(i));
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only identifiers, RSSI and transmit power, while AltBeacon's Beacon also parcels
        // its data fields, Bluetooth address, type code and more.
        out.writeInt(mIdentifiers.size());
        for (Identifier identifier : mIdentifiers) {
            out.writeString(identifier == null ? null : identifier.toString());
        }
        out.writeInt(mRssi);
        out.writeInt(mTxPower);
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    public static class Builder {
        private final Beacon beacon = new Beacon();
        private Identifier id1, id2, id3;

        public Builder setId1(String id1String) {
            id1 = Identifier.parse(id1String);
            return this;
        }

        public Builder setId2(String id2String) {
            id2 = Identifier.parse(id2String);
            return this;
        }

        public Builder setId3(String id3String) {
            id3 = Identifier.parse(id3String);
            return this;
        }

        public Builder setRssi(int rssi) {
            beacon.mRssi = rssi;
            return this;
        }

        public Builder setTxPower(int txPower) {
            beacon.mTxPower = txPower;
            return this;
        }

        /**
         * All three identifiers are added even when unset, giving null entries, while AltBeacon's
         * builder adds id2 only after id1 and id3 only after id2, and skips unset ones.
         */
        public Beacon build() {
            beacon.mIdentifiers.add(id1);
            beacon.mIdentifiers.add(id2);
            beacon.mIdentifiers.add(id3);
            return new Beacon(beacon);
        }
    }
}
