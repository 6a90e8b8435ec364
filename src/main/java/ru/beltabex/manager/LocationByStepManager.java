/*
 * Fetches one level of a country, region or city list from the account service and turns its
 * "data" array into Location objects tagged with the requested filter type. The caller fixes the
 * level and parent ids in the constructor and then calls getLocationList, which blocks on the
 * service call. On any failure the method still returns a list, either empty or partial, and posts
 * an error toast instead of signalling the caller.
 */
package ru.beltabex.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.location.Location;

public class LocationByStepManager  {

    private static final String TAG = LocationByStepManager.class.getSimpleName();

    public static final String TYPE_FILTER_COUNTRY = "country",
            TYPE_FILTER_REGION = "region",
            TYPE_FILTER_CITY = "city";

    /**
     * This default is replaced by the constructor argument, as are the two ids below.
     */
    private String filterType = TYPE_FILTER_CITY;
    private int countryId = 0;
    private int regionId = 0;

    public LocationByStepManager(String filterType, int countryId, int regionId) {
        this.filterType = filterType;
        this.countryId = countryId;
        this.regionId = regionId;
    }

    public ArrayList<Location> getLocationList() {
        ArrayList<Location> locations = new ArrayList<Location>();
        try {
            ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadLocationByStep(filterType, countryId, regionId);

            // A non-zero errno means the server reported failure, so the empty list is returned.
            if (response.errno != 0) {
                showError();
            } else {
                JSONArray locationListArr = response.jsResponse.optJSONArray("data");

                if (locationListArr != null) {
                    final int count = locationListArr.length();
                    for (int i = 0; i < count; i++) {
                        // If building a Location throws partway through, the catch still returns
                        // the entries already added, so a caller can get a partial list alongside
                        // the toast.
                        Location location = new Location(filterType, locationListArr.getJSONObject(i));
                        locations.add(location);
                    }
                } else {
                    showError();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
            showError();
        }

        return locations;
    }

    /**
     * Posting to the main looper shows the toast on the UI thread even when getLocationList runs
     * on a background thread.
     */
    private void showError() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().getString(R.string.err_internet_failed, 1));
            }
        });
    }
}
