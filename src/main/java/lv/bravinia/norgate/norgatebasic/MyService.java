/*
 * Registers a single network-provider listener on the first start command that finds fine-location
 * permission granted, and removes it in onDestroy. Each fix overwrites the stored pair, so readers
 * only ever see the latest position.
 */
package lv.bravinia.norgate.norgatebasic;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

/**
 * GPS logging while a user with IGNORE_GPS "0" is logged in: every fix of the network provider
 * is kept as "latitude" and "longitude" in MyPrefsFile, where the screens read the position.
 */
public class MyService extends Service {

    /**
     * 5 × 60 × 1000 = 300000 ms, a five-minute minimum time between updates. The 0 passed next to
     * it means no minimum distance.
     */
    static final long INTERVAL = 5 * 60 * 1000;
    LocationManager locationManager;

    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
            // Narrowing to float leaves a step of about 0.000004 degrees near a latitude of 57.
            editor.putFloat("longitude", (float) location.getLongitude());
            editor.putFloat("latitude", (float) location.getLatitude());
            editor.apply();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check stops repeated start commands from registering the listener twice.
        // Without the permission nothing is registered, and a later start tries again.
        if (locationManager == null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTERVAL, 0, locationListener);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
