package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;

import utils.Logger;

/** Приём координат GPS */
public class LocationMonitor implements LocationListener {
    private final SkatService service;
    private final LocationManager manager;
    private volatile boolean enabled;

    public LocationMonitor(SkatService service) {
        this.service = service;
        this.manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setEnabled(boolean enabled) {
        try {
            if (enabled) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
            } else {
                manager.removeUpdates(this);
            }

            this.enabled = enabled;
        } catch (SecurityException e) {
            Logger.warning("LocationMonitor", "Нет разрешения на GPS: " + e);
        }
    }

    public boolean isAvailable() {
        return enabled && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location fix) {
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
            cb.onGpsStatusChanged(isAvailable(), 0, 0);
            cb.onSatellitesUpdated(new ArrayList<>());
        } catch (Exception e) {
            Logger.debug("LocationMonitor", e.toString());
        }
    }
}
