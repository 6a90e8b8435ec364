/*
 * Searches locations of one filter type by a name fragment and reports the outcome both through
 * the returned list and through an optional IManagerUsersCallback. setNameSuggestion has to be
 * called before getLocationList, because no request is made until the stored text has at least
 * three characters. Until then the empty list comes back and the callback is not invoked. Service
 * errors, a missing "data" array and exceptions go to onException, while success passes to
 * onFinish the same list that is returned.
 */
package ru.beltabex.manager;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.location.Location;

public class LocationManager {

    private static final String TAG = LocationManager.class.getSimpleName();

    public static final String TYPE_FILTER_COUNTRY = "country",
            TYPE_FILTER_REGION = "region",
            TYPE_FILTER_CITY = "city";

    private String filterType = TYPE_FILTER_CITY;
    /**
     * Because this starts empty, getLocationList does nothing until a longer name is set; a null
     * value makes the length check throw, and that error reaches onException.
     */
    private String nameSuggestion = "";

    public LocationManager(String filterType) {
        this.filterType = filterType;
    }

    public ArrayList<Location> getLocationList(IManagerUsersCallback callback) {
        ArrayList<Location> locations = new ArrayList<Location>();
        try {
            // For example "Mo" skips the request entirely, while "Mos" sends it.
            if (nameSuggestion.length() >= 3) {
                ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadLocation(filterType, nameSuggestion);

                if (response.errno != 0) {
                    if (callback != null) callback.onException(new ChocoResponse(response.errno, response.strErr, response.strServerResponse));
                } else {
                    JSONArray locationListArr = response.jsResponse.optJSONArray("data");

                    if (locationListArr != null) {
                        final int count = locationListArr.length();
                        for (int i = 0; i < count; i++) {
                            // Unlike LocationByStepManager, this builds each Location without
                            // passing the filter type.
                            Location location = new Location(locationListArr.getJSONObject(i));
                            locations.add(location);
                        }

                        if (callback != null) {
                            callback.onFinish(locations);
                        }
                    } else {
                        if (callback != null) {
                            callback.onException(new ChocoResponse(-1,
                                    ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);

            // The server response is passed as null because the exception may come before any
            // response exists.
            if (callback != null) callback.onException(new ChocoResponse(-1,
                            ChocoApplication.getInstance().getString(R.string.err_internet_failed), null));
        }

        return locations;
    }

    public void setNameSuggestion(String value) {
        nameSuggestion = value;
    }
}
