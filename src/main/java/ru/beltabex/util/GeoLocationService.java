/*
 * Wraps the Google Play services fused location provider in one object that callers create once
 * and then drive. The constructor starts connecting a GoogleApiClient. onConnected seeds the last
 * known location, and startLocationUpdates registers for periodic fixes that arrive on a
 * background looper thread. Each fix is saved to Settings, may be uploaded to the server by at
 * most one async task at a time, and is passed to a static listener set. The settings check
 * reports its enabled state to the same listeners, and start and stop retry every second until the
 * client is connected.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.listener.OnLocationUpdateListener;
import ru.beltabex.data.ChocoResponse;

public class GeoLocationService implements ConnectionCallbacks, LocationListener{


    private static final String TAG = GeoLocationService.class.getSimpleName();

    /**
     * A map used as a concurrent set, with each listener stored as both key and value. Adding the
     * same listener twice keeps one entry, and iterating keySet tolerates adds and removes from
     * other threads. It is static, so listeners are shared by every instance.
     */
    private static ConcurrentHashMap<OnLocationUpdateListener, OnLocationUpdateListener> listeners = new ConcurrentHashMap<OnLocationUpdateListener, OnLocationUpdateListener>();

    /**
     * Non-null while a server upload is running. Locations that arrive during that time are
     * dropped, not queued.
     */
    private LPAsyncTask<Double, Void, ChocoResponse> updateTask = null;

    private GoogleApiClient googleApiClient;

    private LocationRequest locationRequest;
    private boolean isLocationServicesEnabled = false;

    /**
     * Written only by the settings check callback, so it stays false until the first check
     * completes.
     */
    private boolean isGeoLocationServiceEnabled = false;

    /**
     * 1000 * 300 ms is 300000 ms, five minutes. The fastest interval is half that, 150000 ms.
     */
    private static final int UPDATE_MIN_TIME = 1000 * 300;
    /**
     * In metres, because setSmallestDisplacement takes metres. A fix less than 50 m from the
     * previous one is not delivered.
     */
    private static final int UPDATE_MIN_DISTANCE = 50;

    /**
     * Set on connect and on each update, and cleared when the settings check reports location as
     * off.
     */
    private Location lastKnownLocation;

    /**
     * The looper of the thread that location updates are delivered on.
     */
    private Looper updatesLooper;

    /**
     * connect() returns before the connection exists; onConnected runs later. Until then
     * isConnected is false, so start and stop keep retrying.
     */
    public GeoLocationService() {

        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_MIN_TIME);
        locationRequest.setFastestInterval(UPDATE_MIN_TIME/2);
        locationRequest.setSmallestDisplacement(UPDATE_MIN_DISTANCE);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // The application context keeps the client independent of any single activity.
        googleApiClient = new GoogleApiClient.Builder(ChocoApplication.getInstance())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();

    }


    /**
     * Runs on the thread whose looper is stored in updatesLooper. The field is assigned last, so a
     * listener that calls getLastKnownLocation inside onLocationUpdate still gets the previous
     * fix.
     */
    public void onLocationChanged(Location location) {
        Settings.setLastLocation(location);
        Log.v("TEST", "onLocationChanged " + location.toString() + " location getLatitude:"+ location.getLatitude()+" location getLongitude:"+ location.getLongitude());
        // The upload depends on the user's permission setting, while listeners are notified either
        // way.
        if(Settings.getSendUserLocationPermissionIsEnabled())
            updateLocationOnServer(location.getLatitude(), location.getLongitude());
        for(OnLocationUpdateListener listener : listeners.keySet())
            listener.onLocationUpdate(location);

        lastKnownLocation = location;
    }


    /**
     * Returns {country, city}. Both stay null when the geocoder finds no address or throws,
     * including when location is null, because the dereference is inside the try. getFromLocation
     * blocks the calling thread while it looks up the address.
     */
    public String[] getCeoCodingData(Location location)
    {
        String [] result = new String[2];

        Geocoder geocoder =  new Geocoder(ChocoApplication.getInstance(), ChocoApplication.currentLocale);

        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);


            if (addresses.size() > 0) {
                Log.v("TEST", "addresses.get(0):"+ addresses.get(0).toString());
                // getLocality can be null even when an address is found, so result[1] may be null
                // while result[0] is set.
                String city = addresses.get(0).getLocality();
                String country = addresses.get(0).getCountryName();
                result[0] = country;
                result[1] = city;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Initiates location requests and starts fetching
     * data from provider.
     */
    public void startLocationUpdates() {

        // Each call creates a separate thread with its own looper, and a successful request keeps
        // that thread alive to deliver updates.
        Thread thread = new Thread()
        {
            @Override
            public void run() {

                // A Handler built with no arguments needs a Looper on the current thread, so this
                // background thread prepares one before posting anything. A retry calls
                // startLocationUpdates again, which starts a new thread, and this one ends.
                Looper.prepare();

                if (googleApiClient.isConnected()) {
                    Log.v("TEST", "onLocationChanged START");
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The request replaces the earlier one, so the thread that had the
                            // updates before ends.
                            synchronized (GeoLocationService.this) {
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, GeoLocationService.this);
                                if (updatesLooper != null) {
                                    updatesLooper.quit();
                                }
                                // Records this thread's looper so that stopLocationUpdates, or the
                                // next successful start, can quit it. It uses the same lock as
                                // stopLocationUpdates.
                                updatesLooper = Looper.myLooper();
                            }
                        }
                    });

                } else
                    // not connected yet, retry in a second
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                // startLocationUpdates only spawns a thread and returns, so
                                // quitting this looper right after it ends only the current
                                // thread.
                                startLocationUpdates();
                                Looper.myLooper().quit();
                                }
                            },
                            1000);


                // This loop blocks and runs the posted request or retry; without it neither would
                // ever execute. Because the request is made on this thread, location callbacks are
                // delivered on this thread's looper until it is quit.
                Looper.loop();
            }
        };
        thread.start();




    }

    /**
     * Stops location updates
     */
    public void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            Log.v("TEST", "onLocationChanged STOP");
            // Unregisters the listener first, then quits the delivery thread's looper. The field
            // is nulled so a later start does not quit the same looper again.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, GeoLocationService.this);
            synchronized (this) {
                if (updatesLooper != null) {
                    updatesLooper.quit();
                    updatesLooper = null;
                }
            }
        }
        else {
            // When the client is not connected yet, the same call is rescheduled on the main
            // looper every second until it is connected.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            stopLocationUpdates();
                        }
                    },
                    1000);
        }

    }


    /**
     * Only one upload runs at a time. A call made while updateTask is set does nothing, so the new
     * coordinates are not sent.
     */
    public void updateLocationOnServer(double lastLatitude, double lastLongitude)
    {

        if(updateTask == null) {
            updateTask = new LPAsyncTask<Double, Void, ChocoResponse>(null) {

                @Override
                protected ChocoResponse doInBackground(Double... params) {
                    // params[0] is latitude and params[1] is longitude, in the order passed to
                    // executeInThreadPool below.
                    return ChocoApplication.getInstance().getAccountService().updateLocation(params[0], params[1]);
                }

                @Override
                protected void onPostExecute(final ChocoResponse result) {
                    super.onPostExecute(result);
                    if (result.ok) {
                    } else {

                    }
                    if (result.strErr != null && result.strErr.length() > 0) {

                    }
                    // Clearing the field after either completion or cancellation lets the next
                    // location start a new upload.
                    updateTask = null;
                }
                @Override
                protected void onCancelled(ChocoResponse result) {
                    super.onCancelled(result);
                    updateTask = null;
                }
            };

            updateTask.executeInThreadPool(lastLatitude, lastLongitude);
        }
    }






    /**
     * The check runs asynchronously and this method returns false without waiting for it. The real
     * outcome reaches callers through onLocationStateChanged and isGeoLocationServiceEnabled.
     */
    public boolean checkIsLocationServicesEnabled(final Activity activity, final boolean showSettings)
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                        builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                LocationSettingsStates locationStates = result.getLocationSettingsStates();

                Log.v("TEST", "connected:LocationSettingsStates:"+ "isGpsPresent:"+locationStates.isGpsPresent()
                        + " isGpsUsable:"+locationStates.isGpsUsable()

                                + " isNetworkLocationPresent:"+locationStates.isNetworkLocationPresent()
                                + " isNetworkLocationUsable:"+locationStates.isNetworkLocationUsable()

                                + " isLocationPresent:"+locationStates.isLocationPresent()
                                + " isLocationUsable:"+locationStates.isLocationUsable()

        );

                // Status codes not listed here leave the flag and the last location unchanged. For
                // example, RESOLUTION_REQUIRED sets the flag to false and clears the last
                // location, so hasLastLocation then returns false.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        isGeoLocationServiceEnabled = false;
                        lastKnownLocation = null;
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        isGeoLocationServiceEnabled = true;
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        isGeoLocationServiceEnabled = false;
                        lastKnownLocation = null;
                        break;
                }
                // A provider counts only when it is both present and usable. For example, if GPS
                // is present but unusable and network location is unusable, the popup is shown,
                // but only when showSettings is true.
                if( (locationStates.isGpsPresent() && locationStates.isGpsUsable()) || (locationStates.isNetworkLocationPresent() && locationStates.isNetworkLocationUsable()) ){

                }
                else if(showSettings){
                    ChocoApplication.getInstance().showEnableLocationServcesPopup(activity);
                }


                // Listeners are notified on every result, even when the enabled state did not
                // change.
                for (OnLocationUpdateListener listener : listeners.keySet()) {
                    listener.onLocationStateChanged(isGeoLocationServiceEnabled);
                }
            }
        });
        return false;

    }

    public boolean hasLastLocation()
    {
        return lastKnownLocation != null;
    }



    /**
     * Static, so a listener registered before any instance exists still receives events from
     * whichever instance is running.
     */
    public static void addLocationUpdateListener(OnLocationUpdateListener listener)
    {
        listeners.put(listener, listener);
    }


    /**
     * Removing a listener that was never added has no effect.
     */
    public static void removeLocationUpdateListener(OnLocationUpdateListener listener)
    {
        listeners.remove(listener);
    }


    /**
     * Seeds lastKnownLocation and notifies listeners, but unlike onLocationChanged it does not
     * upload to the server.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        // Provides a simple way of getting a device's location and is well suited for
        // applications that do not require a fine-grained location and that do not need location
        // updates. Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        Log.v("TEST", "connected! mLastLocation:" + mLastLocation + " hasLastLocation():" + hasLastLocation());


        // A null result leaves any earlier lastKnownLocation in place.
        if (mLastLocation != null) {
            lastKnownLocation = mLastLocation;
            Settings.setLastLocation(lastKnownLocation);
            Log.v("TEST", "has last location on connect lat:"+ mLastLocation.getLatitude() + " lng:"+ mLastLocation.getLongitude() );

            for(OnLocationUpdateListener listener : listeners.keySet())
                listener.onLocationUpdate(lastKnownLocation);

        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    public Location getLastKnownLocation()
    {
        return lastKnownLocation;
    }

    public GoogleApiClient getGoogleApiClient()
    {
        return googleApiClient;
    }


    /**
     * Reflects only the most recent settings check, and is false before the first one completes.
     */
    public boolean isGeoLocationServiceEnabled() {
        return isGeoLocationServiceEnabled;
    }

}
