/*
 * Hosts the main sections in content_frame and switches them from a drawer list. Layouts without
 * drawer_layout keep the list on screen and show no up button. onCreate registers the activity as
 * the static instance, with ChocoApplication, as a long-poll observer and as a location listener,
 * and onDestroy undoes each of these. Push extras are read in onCreate and onNewIntent and acted
 * on once in onResume, by opening a chat or the sympathy section. Long-poll events set change
 * flags that TabsFragment reads on resume, or reload a visible ContactsFragment.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.GCMIntentService;
import ru.beltabex.backend.LongPollingObservable;
import ru.beltabex.backend.listener.OnLocationUpdateListener;
import ru.beltabex.data.user.User;
import ru.beltabex.util.GeoLocationService;

/**
 * The home screen: a drawer of sections (a list always shown on tablets). It starts long polling,
 * billing and location, and acts on the push a notification tap brings.
 */
public class UserHomeActivity extends BaseActivity implements Observer, OnLocationUpdateListener {

    /**
     * These are positions in the drawer_sections string array. showSection maps each one to a
     * fragment, or the profile to an activity, so the array order must match these values.
     */
    public static final int SECTION_SEARCH = 0;
    public static final int SECTION_MEETINGS = 1;
    public static final int SECTION_SYMPATHY = 2;
    public static final int SECTION_CONTACTS = 3;
    public static final int SECTION_PROFILE = 4;

    /**
     * Set in onCreate and cleared in onDestroy only while it is still this activity, so a newer
     * instance created before the old one is destroyed keeps its reference.
     */
    private static UserHomeActivity instance;

    /**
     * Set by readPush and cleared by onResume after it acts, so each push is handled once.
     */
    public boolean isStartedFromNotification = false;

    public int pushType = ChocoApplication.PUSH_TYPE_NONE;

    /**
     * The sender id parsed from the push; 0 means it was missing or could not be parsed.
     */
    public long sender = 0;

    public DrawerAdapter drawerAdapter;

    private LPDrawer drawerLayout;

    /**
     * The drawer's sections; drawerList is the ListView that shows them.
     */
    public static class DrawerAdapter extends ArrayAdapter<String> {

        public final ListView drawerList;

        public DrawerAdapter(Context context, ListView drawerList) {
            super(context, android.R.layout.simple_list_item_activated_1,
                    context.getResources().getStringArray(R.array.drawer_sections));
            this.drawerList = drawerList;
            // Single choice lets showSection mark the current section as checked.
            drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            drawerList.setAdapter(this);
        }
    }

    public static UserHomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home);
        instance = this;

        ChocoApplication app = ChocoApplication.getInstance();
        app.setUserHomeActivity(this);
        drawerLayout = (LPDrawer) findViewById(R.id.drawer_layout);
        app.setDrawerLayout(drawerLayout);
        // When drawer_layout is absent the list is always on screen, so no up button is needed to
        // open it.
        if (drawerLayout != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        drawerAdapter = new DrawerAdapter(this, (ListView) findViewById(R.id.left_drawer));
        drawerAdapter.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSection(position);
            }
        });
        // Read before the first onResume, so a cold start from a notification is handled there.
        readPush(getIntent());

        app.startLongPollingClientService();
        app.setupGoogleVending();
        app.getGeoLocation().checkIsLocationServicesEnabled(this, true);
        GeoLocationService.addLocationUpdateListener(this);
        app.getLongPollingObservable().addObserver(this);

        // On recreation the fragment manager restores the previous section, so a fresh section is
        // shown only on first creation.
        if (savedInstanceState == null) {
            showSection(SECTION_SEARCH);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readPush(intent);
    }

    private void readPush(Intent intent) {
        isStartedFromNotification = intent.getBooleanExtra(GCMIntentService.PARAM_NOTIFICATION, false);
        pushType = intent.getIntExtra(GCMIntentService.PARAM_TYPE, ChocoApplication.PUSH_TYPE_NONE);
        String pushSender = intent.getStringExtra(GCMIntentService.PARAM_SENDER);
        try {
            // A missing or non-numeric sender becomes 0, which onResume treats as no chat to open;
            // for example "abc" fails to parse and gives 0.
            sender = pushSender != null ? Long.parseLong(pushSender) : 0;
        } catch (NumberFormatException e) {
            sender = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isStartedFromNotification) {
            isStartedFromNotification = false;
            // A message push with a known sender opens that chat, and a likes push switches to
            // sympathies; any other type only clears the flag.
            if (pushType == ChocoApplication.PUSH_TYPE_MESSAGE && sender != 0) {
                startActivity(new Intent(this, ChatActivity.class).putExtra(ChatActivity.EXTRA_UID, sender));
            } else if (pushType == ChocoApplication.PUSH_TYPE_LIKES) {
                showSection(SECTION_SYMPATHY);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the observable and the location service from calling back into a
        // destroyed activity.
        ChocoApplication.getInstance().getLongPollingObservable().deleteObserver(this);
        GeoLocationService.removeLocationUpdateListener(this);
        if (instance == this) {
            instance = null;
            ChocoApplication.getInstance().setUserHomeActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showSection(int position) {
        // The profile is a separate activity, so the current fragment, the checked item and the
        // title stay as they are.
        if (position == SECTION_PROFILE) {
            startActivity(new Intent(this, UserPhotosActivity.class));
        } else {
            // Meetings and sympathies both use TabsFragment, told apart by the boolean; any
            // position not named here also gets the sympathy tabs.
            Fragment section = position == SECTION_SEARCH ? new SearchFragment()
                    : position == SECTION_CONTACTS ? new ContactsFragment()
                    : TabsFragment.newInstance(position == SECTION_MEETINGS);
            // replace drops the previous section's fragment, but TabsFragment data survives in
            // ChocoApplication's maps.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, section).commit();
            drawerAdapter.drawerList.setItemChecked(position, true);
            setTitle(drawerAdapter.getItem(position));
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Long-poll events: a new message reloads the contacts, new likes and looks mark sympathies
     * and meetings as changed.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            // The payload is parsed as JSON with an events array. A missing array gives null and
            // the loop runs zero times, while unparsable data throws and is only logged.
            JSONArray events = new JSONObject(String.valueOf(data)).optJSONArray("events");
            LongPollingObservable lp = (LongPollingObservable) observable;
            for (int i = 0; events != null && i < events.length(); i++) {
                String type = events.getJSONObject(i).optString("type");
                if (LongPollingObservable.VALUE_NEW_MESSAGE.equals(type)) {
                    // Only a ContactsFragment that is currently in content_frame is reloaded;
                    // otherwise a message event has no effect here.
                    Fragment section = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (section instanceof ContactsFragment) {
                        ((ContactsFragment) section).reload();
                    }
                } else if (LongPollingObservable.VALUE_NEW_SYMPATHY.equals(type)) {
                    // Only the flag is set here; TabsFragment drops its cached pages the next time
                    // its onPostResume runs.
                    lp.changedSympahty = true;
                } else if (LongPollingObservable.VALUE_NEW_MEETINGS.equals(type)) {
                    lp.changedMeetings = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        // The location is stored on the signed-in user and saved; with no user the update is
        // ignored.
        User user = ChocoApplication.getInstance().getAccountService().getUser();
        if (user != null) {
            user.locationLatitude = location.getLatitude();
            user.locationLongitude = location.getLongitude();
            user.saveUser();
        }
    }

    @Override
    public void onLocationStateChanged(boolean isEnabled) {
    }
}
