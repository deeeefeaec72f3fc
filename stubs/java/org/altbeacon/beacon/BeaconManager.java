// Stand-in for AltBeacon BeaconManager (the AltBeacon library is not served; there is no Bluetooth here): binding
// connects consumers on the main looper; regions being monitored and ranged are kept. Test hook:
// deliverBeacons(Collection<Beacon>) plays one scan cycle that saw these beacons: range notifiers get the matching
// beacons of each ranged region, monitor notifiers get enter/exit when a monitored region's state changes.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {
    private static BeaconManager instance;

    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final Set<BeaconConsumer> consumers = new CopyOnWriteArraySet<>();
    private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
    private final Set<MonitorNotifier> monitorNotifiers = new CopyOnWriteArraySet<>();
    private final Set<Region> rangedRegions = new LinkedHashSet<>();
    private final Map<Region, Boolean> monitoredRegions = new HashMap<>();
    private boolean backgroundMode;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    /**
     * Starts empty and is never consulted when matching beacons, while AltBeacon's BeaconManager
     * starts with its AltBeacon-format parser and detects only beacons that some parser
     * understands.
     */
    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void bind(final BeaconConsumer consumer) {
        if (consumers.add(consumer)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (consumers.contains(consumer)) {
                        consumer.onBeaconServiceConnect();
                    }
                }
            });
        }
    }

    /** With the last consumer gone the scanning service stops, and with it monitoring and ranging. */
    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            monitoredRegions.clear();
        }
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null) {
            rangeNotifiers.add(notifier);
        }
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        if (notifier != null) {
            monitorNotifiers.add(notifier);
        }
    }

    /**
     * Only stored here; in AltBeacon it switches the scanning service to the background scan
     * periods.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public boolean getBackgroundMode() {
        return backgroundMode;
    }

    /**
     * These region calls work while unbound, while AltBeacon throws RemoteException when the
     * manager is not yet bound to its service.
     */
    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        if (!monitoredRegions.containsKey(region)) {
            monitoredRegions.put(region, false);
        }
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    /** Test hook: one scan cycle saw these beacons (an empty collection: none in range). */
    public void deliverBeacons(Collection<Beacon> beacons) {
        Map<Region, List<Beacon>> ranged = new HashMap<>();
        List<Region> entered = new ArrayList<>();
        List<Region> exited = new ArrayList<>();
        synchronized (this) {
            for (Region region : rangedRegions) {
                ranged.put(region, matching(region, beacons));
            }
            for (Map.Entry<Region, Boolean> entry : monitoredRegions.entrySet()) {
                // A region is exited on the first cycle that sees none of its beacons, while
                // AltBeacon waits out a region exit period, ten seconds by default, before
                // reporting the exit.
                boolean inside = !matching(entry.getKey(), beacons).isEmpty();
                if (inside != entry.getValue()) {
                    entry.setValue(inside);
                    (inside ? entered : exited).add(entry.getKey());
                }
            }
        }
        for (MonitorNotifier notifier : monitorNotifiers) {
            for (Region region : entered) {
                notifier.didEnterRegion(region);
                notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
            }
            for (Region region : exited) {
                notifier.didExitRegion(region);
                notifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
            }
        }
        for (Map.Entry<Region, List<Beacon>> entry : ranged.entrySet()) {
            for (RangeNotifier notifier : rangeNotifiers) {
                notifier.didRangeBeaconsInRegion(entry.getValue(), entry.getKey());
            }
        }
    }

    private static List<Beacon> matching(Region region, Collection<Beacon> beacons) {
        List<Beacon> list = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (region.matchesBeacon(beacon)) {
                list.add(beacon);
            }
        }
        return list;
    }
}
