/*
 * Collects the sign-up form and creates the account. The by-name radio switches between two
 * location modes. Typing in the search field asks LocationManager for matching cities. Step mode
 * lists countries, then the regions of the chosen country, then the cities of the chosen region,
 * each loaded off the UI thread into one shared list. The chosen country, region and city are kept
 * in fields and shown as text as they change. The create button checks the name, packs every field
 * into a map and calls createUser in the background, then opens the home screen on success.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Constants;
import ru.beltabex.data.location.City;
import ru.beltabex.data.location.Country;
import ru.beltabex.data.location.Location;
import ru.beltabex.data.location.Region;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.LocationByStepManager;
import ru.beltabex.manager.LocationManager;
import ru.beltabex.util.LPAsyncTask;

/**
 * Creates the user: name, sex, birthday, whom to search, height, car, place and the location,
 * found by name or chosen country, region, city in turn.
 */
public class CreateUserMasterStep1 extends BaseActivity implements IManagerUsersCallback {

    public static final String LOCATION_MODE_NAME = "name";
    public static final String LOCATION_MODE_STEP = "step";

    private EditText name;
    private DatePicker birthday;
    private NumberPicker ageFrom;
    private NumberPicker ageTo;
    private NumberPicker height;
    private RadioButton byName;
    private EditText locationSearch;
    private TextView locationText;
    /**
     * One list is reused by both modes and every step, and each load replaces its contents.
     */
    private ArrayAdapter<Location> locations;

    /**
     * Kept for the life of the screen, so it remembers the last typed name between searches.
     */
    private final LocationManager locationManager = new LocationManager(LocationManager.TYPE_FILTER_CITY);

    /**
     * Null until chosen; idOf turns an unchosen part into 0 for requests and for the form.
     */
    private Country country;
    private Region region;
    private City city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        name = (EditText) findViewById(R.id.name);
        birthday = (DatePicker) findViewById(R.id.birthday);
        // DatePicker months are zero-based here, matching the +1 applied when the birthday is
        // formatted.
        birthday.updateDate(1990, 0, 1);
        ageFrom = (NumberPicker) findViewById(R.id.age_from);
        ageTo = (NumberPicker) findViewById(R.id.age_to);
        height = (NumberPicker) findViewById(R.id.height);
        ChocoApplication.getInstance().initNumberPicker(18, 85, 18, ageFrom);
        ChocoApplication.getInstance().initNumberPicker(18, 85, 35, ageTo);
        ChocoApplication.getInstance().initNumberPicker(140, 220, 170, height);

        byName = (RadioButton) findViewById(R.id.location_by_name);
        locationSearch = (EditText) findViewById(R.id.location_search);
        locationText = (TextView) findViewById(R.id.location);
        locations = new ArrayAdapter<Location>(this, android.R.layout.simple_list_item_1);
        ListView locationList = (ListView) findViewById(R.id.locations);
        locationList.setAdapter(locations);
        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectLocation(locations.getItem(position));
            }
        });

        // Any mode change wipes the chosen location and the list, so parts from the two modes
        // never mix. Turning by-name off starts step mode at the country list.
        byName.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
                // The search field is shown only in by-name mode.
                locationSearch.setVisibility(checked ? View.VISIBLE : View.GONE);
                country = null;
                region = null;
                city = null;
                locationText.setText(R.string.str_location_not_set);
                locations.clear();
                if (!checked) {
                    loadLocations(LocationByStepManager.TYPE_FILTER_COUNTRY);
                }
            }
        });
        locationSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new search with the whole current text.
                locationManager.setNameSuggestion(s.toString());
                loadLocations(null);
            }
        });

        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createUser();
            }
        });
    }

    /**
     * A found city sets the whole location; a step sets its part and lists the next step.
     */
    private void selectLocation(Location location) {
        // In by-name mode one result carries country, region and city together.
        if (byName.isChecked()) {
            country = location.getCountry();
            region = location.getRegion();
            city = location.getCity();
        } else if (location.getCountry() != null) {
            // In step mode the first non-null part of the tapped item decides the step: a country
            // leads to regions, a region leads to cities, and a city ends the choice.
            country = location.getCountry();
            loadLocations(LocationByStepManager.TYPE_FILTER_REGION);
        } else if (location.getRegion() != null) {
            region = location.getRegion();
            loadLocations(LocationByStepManager.TYPE_FILTER_CITY);
        } else {
            city = location.getCity();
            // A chosen city empties the list, since there is no further step.
            locations.clear();
        }
        // Refreshed after every tap, so the text grows step by step: first the country, then the
        // country and region, and so on.
        locationText.setText(new Location(country, region, city).toString());
    }

    /**
     * Lists the locations of the step given, or found by name when step is null.
     */
    private void loadLocations(final String stepType) {
        new LPAsyncTask<Void, Void, List<Location>>(null) {
            @Override
            protected List<Location> doInBackground(Void... params) {
                // Step lists are built from the ids chosen so far, with 0 for unset parts, so the
                // region step sends the country id with region 0.
                if (stepType != null) {
                    return new LocationByStepManager(stepType, idOf(country), idOf(region)).getLocationList();
                }
                // This activity implements IManagerUsersCallback: its onException shows the error
                // as a toast and its onFinish does nothing.
                return locationManager.getLocationList(CreateUserMasterStep1.this);
            }

            @Override
            protected void onPostExecute(List<Location> result) {
                super.onPostExecute(result);
                // Runs on the UI thread and replaces the list with the result.
                locations.clear();
                locations.addAll(result);
            }
        }.executeInThreadPool();
    }

    private static int idOf(Object part) {
        // Accepts any location part; anything else, null included, gives 0.
        return part instanceof Country ? ((Country) part).id : part instanceof Region ? ((Region) part).id
                : part instanceof City ? ((City) part).id : 0;
    }

    /**
     * Left empty, because location lists reach the screen through loadLocations' return values.
     */
    @Override
    public void onFinish(List list) {
    }

    @Override
    public void onException(ChocoResponse response) {
        ChocoApplication.getInstance().showToast(response.strErr);
    }

    private void createUser() {
        String userName = name.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as empty and no request is
        // sent.
        if (userName.isEmpty()) {
            ChocoApplication.getInstance().showToast(R.string.err_empty_name);
            return;
        }
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put(Constants.CREATE_USER_NAME, userName);
        // Sex comes from the man radio; anything else is sent as woman.
        fields.put(Constants.CREATE_USER_SEX, ((RadioButton) findViewById(R.id.sex_man)).isChecked() ? AbstractUser.SEX_MAN : AbstractUser.SEX_WOMAN);
        // Formatted with the US locale so the digits stay ASCII: year 2001, month index 2 and day
        // 7 become "2001-03-07".
        fields.put(Constants.CREATE_USER_BIRTHDAY, String.format(Locale.US, "%04d-%02d-%02d",
                birthday.getYear(), birthday.getMonth() + 1, birthday.getDayOfMonth()));
        fields.put(Constants.CREATE_USER_SEARCH_AGE_FROM, String.valueOf(ageFrom.getValue()));
        fields.put(Constants.CREATE_USER_SEARCH_AGE_TO, String.valueOf(ageTo.getValue()));
        fields.put(Constants.CREATE_USER_HEIGHT, String.valueOf(height.getValue()));
        // Car and place go through String.valueOf, so they are sent as text whatever type those
        // constants have.
        fields.put(Constants.CREATE_USER_CAR, String.valueOf(((CheckBox) findViewById(R.id.car)).isChecked()
                ? AbstractUser.CAR_YES : AbstractUser.CAR_NO));
        fields.put(Constants.CREATE_USER_PLACE, String.valueOf(((CheckBox) findViewById(R.id.place)).isChecked()
                ? AbstractUser.PLACE_FOR_MEET_YES : AbstractUser.PLACE_FOR_MEET_NO));
        // Unchosen parts are sent as 0.
        fields.put(Constants.CREATE_USER_COUNTRY, String.valueOf(idOf(country)));
        fields.put(Constants.CREATE_USER_REGION, String.valueOf(idOf(region)));
        fields.put(Constants.CREATE_USER_CITY, String.valueOf(idOf(city)));
        fields.put(Constants.CREATE_USER_SELECT_LOCATION_MODE, byName.isChecked() ? LOCATION_MODE_NAME : LOCATION_MODE_STEP);

        new LPAsyncTask<Void, Void, ChocoResponse>(this) {
            @Override
            protected ChocoResponse doInBackground(Void... params) {
                // createUser signs in on success, so the home intent below sees the new user.
                return ChocoApplication.getInstance().getAccountService().createUser(fields);
            }

            @Override
            protected void onPostExecute(ChocoResponse response) {
                super.onPostExecute(response);
                if (response.ok) {
                    startActivity(ChocoApplication.getInstance().getUserHomeIntent());
                    // Finished so that Back does not return to the sign-up form.
                    finish();
                } else {
                    // On failure the form stays filled in for another try.
                    ChocoApplication.getInstance().showToast(response.strErr);
                }
            }
        }.executeInThreadPool();
    }
}
