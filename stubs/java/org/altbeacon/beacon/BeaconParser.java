// Stand-in for AltBeacon BeaconParser: keeps the layout; the stand-in scans nothing, beacons are fed in.
package org.altbeacon.beacon;

public class BeaconParser {
    private String beaconLayout;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        this.beaconLayout = beaconLayout;
        return this;
    }

    @Override
    public String toString() {
        return "BeaconParser{" + beaconLayout + "}";
    }
}
