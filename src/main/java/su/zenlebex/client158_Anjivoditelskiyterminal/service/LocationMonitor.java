/*
 * Receives GPS fixes and satellite status from the system location manager and passes them to the
 * service. setEnabled starts or stops both feeds, and each change pushes the current status to
 * every extras callback through service.broadcast. Each fix is stored on the service, handed to
 * taxometr, sent to the server while locationTracker is active, and broadcast with its
 * coordinates. The satellite list and the count used in the fix sit in volatile fields that are
 * replaced whole, never edited, so sendStatus can read them from any thread.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.GpsSatellite;
import utils.Logger;

/** Приём координат GPS */
public class LocationMonitor implements LocationListener {
    private final SkatService service;
    private final LocationManager manager;
    private volatile boolean enabled;
    /**
     * Empty while GPS is off; setEnabled(false) puts back a new empty list.
     */
    private volatile List<GpsSatellite> satellites = new ArrayList<>();
    private volatile int fixedCount;

    // GnssStatus exists from API 24
    private final GnssStatus.Callback gnssCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? null : new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // The new list is filled first and only then swapped into the field, so a reader never
            // sees a list that is half built.
            List<GpsSatellite> list = new ArrayList<>();
            int fixed = 0;

            for (int i = 0; i < status.getSatelliteCount(); i++) {
                list.add(new GpsSatellite(status.getSvid(i), status.getCn0DbHz(i), status.usedInFix(i)));
                // Visible and used satellites are counted separately; for example 9 visible with 6
                // used in the fix gives onGpsStatusChanged(available, 6, 9).
                fixed += status.usedInFix(i) ? 1 : 0;
            }

            fixedCount = fixed;
            satellites = list;
            // Runs on service.handler, since that is the handler the callback is registered with.
            service.broadcast(service.extrasCallbacks, LocationMonitor.this::sendStatus);
        }
    };

    public LocationMonitor(SkatService service) {
        this.service = service;
        this.manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setEnabled(boolean enabled) {
        try {
            if (enabled) {
                // A minimum interval of 1000 ms and a distance of 0 deliver every fix, about once
                // a second, even when the car stands still; the main looper makes
                // onLocationChanged run on the main thread.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());

                if (gnssCallback != null) {
                    manager.registerGnssStatusCallback(gnssCallback, service.handler);
                }
            } else {
                // Turning off also clears the satellite list and the count, so the screen is left
                // with no stale status.
                manager.removeUpdates(this);

                if (gnssCallback != null) {
                    manager.unregisterGnssStatusCallback(gnssCallback);
                }

                satellites = new ArrayList<>();
                fixedCount = 0;
            }

            // enabled changes only after registering or removing has worked; a SecurityException
            // skips this line and the broadcast, so the earlier state stays.
            this.enabled = enabled;
            service.broadcast(service.extrasCallbacks, this::sendStatus);
        } catch (SecurityException e) {
            Logger.warning("LocationMonitor", "Нет разрешения на GPS: " + e);
        }
    }

    public boolean isAvailable() {
        // True only when this monitor is on and the GPS provider is also switched on in the system
        // settings.
        return enabled && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location fix) {
        // Every fix is kept and fed to taxometr, whether or not tracking is active; only sending
        // it to the server depends on the tracker.
        service.lastLocation = fix;
        service.taxometr.addLocation(fix);

        if (service.locationTracker.isActive()) {
            service.sendLocation();
        }

        service.broadcast(service.extrasCallbacks, cb -> cb.onLocationChanged(fix.getLatitude(), fix.getLongitude(),
                fix.hasBearing() ? fix.getBearing() : -1f, fix.getSpeed(), fix.getAccuracy()));
    }

    public void sendStatus(SkatExtrasCallback cb) {
        try {
            // One read of the field, so the size and the list passed on belong to the same update.
            List<GpsSatellite> list = satellites;

            cb.onGpsStatusChanged(isAvailable(), fixedCount, list.size());
            cb.onSatellitesUpdated(list);
        } catch (Exception e) {
            Logger.debug("LocationMonitor", e.toString());
        }
    }
}
