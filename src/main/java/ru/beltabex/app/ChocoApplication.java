/*
 * Acts as the process-wide Android Application. onCreate loads server, billing-key and product-id
 * strings from resources into static fields, settles the locale, measures the screen and starts
 * analytics; init() then restores the cached dictionaries and sets the app status from the stored
 * user. The status lives in an AtomicInteger that setResumed and resume move between USER_AUTH and
 * PAUSED, and resume re-runs account initialisation in a background task that may also launch one
 * pending task. Billing setup must run before getPurchases, which fills SKUList with prices and
 * resubmits owned purchases. The remaining members are shared helpers for HTTP clients, popups,
 * pickers, keyboard and status-bar sizes, dates and cache cleanup, several of which read the
 * static displayMetrics set during onCreate.
 */
package ru.beltabex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.app.Application;
import com.activeandroid.sebbia.query.Delete;
import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.backend.AccountService;
import ru.beltabex.backend.LongPollingClientService;
import ru.beltabex.backend.LongPollingObservable;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.BaseFragment;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.LPDrawer;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.GeoLocationService;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.LPPopupWindow;
import ru.beltabex.util.vending.IabHelper;
import ru.beltabex.util.vending.IabResult;
import ru.beltabex.util.vending.Inventory;
import ru.beltabex.util.vending.Purchase;
import ru.beltabex.util.vending.SkuDetails;

/**
 * The constructor stores the instance before onCreate runs, so getInstance() returns it as soon as
 * the platform builds the application, while the static configuration is still unfilled.
 */
public class ChocoApplication extends Application {

	private static final String TAG = ChocoApplication.class.getSimpleName();

    /**
     * Status values are ordered so that range checks work: from USER_AUTH (2) up to but excluding
     * USER_IS_DELETED (100) counts as signed in, which includes PAUSED (4). init treats anything
     * at or below CREATE_USER_MASTER (1), including UNKNOWN (0) and STUB (-1), as needing fresh
     * dictionaries.
     */
    public static final int APP_STATUS_UNKNOWN = 0;

    public static final int APP_STATUS_STUB = -1;

    public static final int APP_STATUS_CREATE_USER_MASTER = 1;

    public static final int APP_STATUS_USER_AUTH = 2;

    public static final int APP_STATUS_PAUSED = 4;
    
    public static final int APP_STATUS_USER_IS_DELETED = 100;

    public static final int APP_STATUS_USER_IS_BANNED = 101;

    public static final int APP_STATUS_USER_IS_OFFLINE = 102;
    
    public static final int PUSH_TYPE_NONE = 0;
    
    public static final int PUSH_TYPE_MESSAGE = 1;
    
    public static final int PUSH_TYPE_LIKES = 2;
    
    public static final int PUSH_TYPE_VIEWS = 3;
    
    public static final int PUSH_TYPE_GEO_CHAT_NEW_CHAT = 4;
    
    public static final int PUSH_TYPE_GEO_CHAT_NEW_MESSAGE = 5;
    
    public static final int PUSH_TYPE_CUSTOM = 6;
    
    public static final int PUSH_TYPE_SPOTLIGHT = 7;
    
    public static final int PUSH_TYPE_MATCH = 8;
    
    public static final int PUSH_TYPE_CHAT_ONLINE = 9;
    
    public static final int PUSH_TYPE_MATCH_ONLINE = 10;
    
    public static final int PUSH_TYPE_SPOTLIGHT_NEAR = 11;
    
    public static final int PUSH_TYPE_SPOTLIGHT_COORDS = 13;
    
    /**
     * Sound flags are distinct bits (1, 2, 4), so they combine into one mask;
     * isNotificationSoundEnabled defaults to 7, which has all three set.
     */
    public static final int MESSAGES_SOUND = 1;

    public static final int SYMPATHY_SOUND = 2;

    public static final int LOOK_SOUND = 4;

    public static final int CHILD_ACTIVITY = 1;
    
    private static ChocoApplication instance;
    
    private CountDownTimer countDownTimer;
    
    /**
     * Single pending task set through setAsyncTask; resume launches it once the user has been
     * re-initialised, unless it is already running or has finished.
     */
    private LPAsyncTask<Void, Void, Void> asyncTask;
        
    /**
     * Holds the last value passed to switchStatusBarVisibility for a non-null activity on API 13
     * or later; isStatusBarHidden reads it.
     */
    private boolean hiddenStatusBar;
    
    /**
     * 86,400,000 ms, which is 24 hours.
     */
    public static final long SHOW_VOTE_TIME_INTERVAL = 86400000l;
    
    /**
     * Filled from string resources in onCreate, before any network or billing setup reads it.
     */
    public static String BASE_SERVER_API_URL = "";
    
    /**
     * The four key parts are joined in order 1 to 4 by setupGoogleVending to form the billing
     * public key.
     */
    public static String GOOGLE_PUBLIC_KEY_1 = "";
    
    public static String GOOGLE_PUBLIC_KEY_2 = "";
    
    public static String GOOGLE_PUBLIC_KEY_3 = "";
    
    public static String GOOGLE_PUBLIC_KEY_4 = "";
    
    /**
     * Photo grid column count: 3, raised to 5 in onCreate on tablets.
     */
    public static int SEARCH_COLUMNS_COUNT = 3;
    
    /**
     * Sized for two one-time product ids and three subscription ids, matching the resource reads
     * in onCreate; SKUList takes its keys from both arrays.
     */
    public static String []GOOGLE_SKU_LIST = new String[2];
    
    public static String []GOOGLE_SKU_SUBS_LIST = new String[3];
    
    public static Object eventLock = new Object();
    
    /**
     * Result of the last successful inventory query; stays null until getPurchases succeeds.
     */
    public Inventory googleInventory;
    
    /**
     * Set by the billing setup callback; getPurchases does nothing while it is false.
     */
    public static boolean isGoogleVendingReady = false;
    
    /**
     * True after a successful inventory query, false after a failed one.
     */
    public static boolean isSKUDetailsReady = false;
    
    /**
     * Together with currentPopupWindow, tracks the popup opened by showFullScreenPopup or
     * showPopup; showEnableLocationServcesPopup opens nothing while either one reports a popup.
     */
    public static boolean popupWindowInProgress = false;

    public static LPPopupWindow currentPopupWindow;
    
    public static final int SKU_BUY_VIP_FOR_DAY = 0;
    
    public static final int SKU_BUY_PARTY = 1;
    
    /**
     * Created once by setupGoogleVending; later calls reuse it and only query purchases again.
     */
    public static IabHelper mHelper;
    
    public static boolean isGooglePlayServicesAvailable = false;
    
    /**
     * Device id read in onCreate; it also becomes the analytics user id, and android_id_md5 holds
     * the hex MD5 of it with a fixed suffix.
     */
    public static String android_id = null;
    
    public static String android_id_md5 = null;
    
    public static String []languages = new String[]{
            "ru"
        };
    
    public static boolean justRegistered = false;
    
    private static String GA_PROPERTY_ID = "";
    
    private static GoogleAnalytics googleAnalytics;
    
    private static Tracker googleAnalyticsTracker;
    
    
    /**
     * Queued analytics hits are dispatched every 300 seconds; with dry run off, hits are really
     * sent.
     */
    private static final int GA_DISPATCH_PERIOD = 300;
    private static final boolean GA_IS_DRY_RUN = false;

    private static final int GA_LOG_VERBOSITY = 0;

    /**
     * In-memory page caches keyed by an int; clearDBandMaps empties all five maps together with
     * the database tables.
     */
    public static Map<Integer, ArrayList<OtherUser>> chatUsersListMap = new HashMap<Integer, ArrayList<OtherUser>>();

    public static Map<Integer, ArrayList<Meeting>> meetingsDataMap = new HashMap<Integer, ArrayList<Meeting>>();
    public static Map<Integer, Integer> meeteingPageDataMap = new HashMap<Integer, Integer>();

    public static Map<Integer, ArrayList<AbstractUser>> sympathyDataMap = new HashMap<Integer, ArrayList<AbstractUser>>();
    public static Map<Integer, Integer> sympathyPageDataMap = new HashMap<Integer, Integer>();
    
    /**
     * Server dictionaries held as JSON; init replaces them with the copies cached in Settings when
     * present, and the profile dictionary feeds the option lookups below.
     */
    public static JSONObject constantDictionary = new JSONObject();
    
    public static JSONObject profileDictionary = new JSONObject();

    /**
     * Atomics because these are written from UI callbacks and read from background tasks.
     */
    private AtomicBoolean resumed = new AtomicBoolean();

    private AtomicInteger status = new AtomicInteger(APP_STATUS_UNKNOWN);

    /**
     * Serialises AccountService.initUser between overlapping resume tasks.
     */
    private Object lock = new Object();
    
    /**
     * Shared client built lazily by getHttpClient under the class lock.
     */
    private static OkHttpClient okHttpClient;
    
    /**
     * Set once setCurrentKeyboardHeight has stored a height for that orientation.
     */
    public static boolean isKeyboardAppearPortrait = false;
    
    public static boolean isKeyboardAppearLandscape = false;
    
    public static int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
    
    /**
     * Paired with profileLastChangedTimeStamp; both are written only through setProfileIsChanged.
     */
    private boolean profileIsChanged = false;
    
    public long profileLastChangedTimeStamp = 0l;
    
    public static boolean isStatusBarInHiddenState = false;
    
    /**
     * Fallback status-bar heights used by getStatusBarHeight when the system dimension cannot be
     * read; they are returned as they stand, not scaled by density.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;

    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;

    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    
    public static int currentRequestedOrientation = Configuration.ORIENTATION_PORTRAIT;
    
    public static Configuration currentConfig = null;

    /**
     * Maps each product id to its display price: setupGoogleVending puts every id with a null
     * value, and getPurchases fills in the prices.
     */
    public Map<String, String> SKUList = new HashMap<String, String>();
    
    /**
     * volatile so that a thread other than the one that set it sees the latest activity.
     */
    private volatile UserHomeActivity userHomeActivity;
    
    public static boolean isTablet = false;
    
    public static double deviceDiagonalInInch = 0;
    
    private int keyboardHeightPortrait = 0;
    
    private int keyboardHeightLandscape = 0;
    
    /**
     * The keyboard heights share one preference file, with one key per orientation.
     */
    private static final String PREF_KEYBOARD_NAME = "keyboard";
    
    private static final String PREF_KEYBOARD_PORTRAIT_HEIGHT = "keyboardHeightPortrait";

    private static final String PREF_KEYBOARD_LANDSCAPE_HEIGHT = "keyboardHeightLandscape";
    
    private static final String PREF_NOTIFICATION_SOUND_NAME = "notificationSoundPref";

    private static final String PREF_NOTIFICATION_SOUND = "notificationSound";
    
    /**
     * Set by detectTabletDevice during onCreate; convertDPtoPX, isPortrait, getSearchPhotoWidth
     * and the status-bar fallback read it, so they need onCreate to have run.
     */
    public static DisplayMetrics displayMetrics = null;
    
    public static Locale currentLocale = null;

    /**
     * Set by init after its first full pass; later init calls only return the current status. The
     * constructor resets it to false.
     */
    public static boolean isInitialized = false;

    /**
     * Created lazily by getAccountService.
     */
    public AccountService mAccountService;

    private GeoLocationService mLocation;

    private LongPollingObservable mObservable;

    public ChocoApplication() {
        super();
        isInitialized = false;
        // Captured here rather than in onCreate, so static helpers can reach the application from
        // the moment it is constructed.
        instance = this;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Creates the location service early, so that later resume calls find it ready for
        // startLocationUpdates.
        getGeoLocation();
        // A Russian locale is set first and then overwritten below from the device configuration.
        ChocoApplication.currentLocale = new Locale("ru", "RU");

        ActiveAndroid.setLoggingEnabled(true);

        // setupGoogleVending and initGoogleAnalytics read these statics, so they must be filled
        // before either runs.
        BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL);

        GOOGLE_PUBLIC_KEY_1 = getString(R.string.GOOGLE_PUBLIC_KEY_1);

        GOOGLE_PUBLIC_KEY_2 = getString(R.string.GOOGLE_PUBLIC_KEY_2);

        GOOGLE_PUBLIC_KEY_3 = getString(R.string.GOOGLE_PUBLIC_KEY_3);

        GOOGLE_PUBLIC_KEY_4 = getString(R.string.GOOGLE_PUBLIC_KEY_4);

        GOOGLE_SKU_LIST[0] = getString(R.string.premium_payment_1);

        GOOGLE_SKU_LIST[1] = getString(R.string.premium_payment_2);

        GOOGLE_SKU_SUBS_LIST[0] = getString(R.string.ru_android_subcribe_week);

        GOOGLE_SKU_SUBS_LIST[1] = getString(R.string.ru_android_subcribe_month);

        GOOGLE_SKU_SUBS_LIST[2] = getString(R.string.ru_android_subcribe_three_months);

        GA_PROPERTY_ID = getString(R.string.GA_PROPERTY_ID);

        // Checked only here; setupGoogleVending does nothing if Play services were missing at
        // start.
        isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

        // Must run before the tablet check below, since it sets isTablet and displayMetrics.
        detectTabletDevice();

        if (isTablet) {
            SEARCH_COLUMNS_COUNT = 5;
        }

        android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Hex MD5 of the device id with a fixed suffix appended; a 16-byte digest becomes a
        // 32-character lowercase hex string.
        android_id_md5 = ChocoApplication.md5(android_id + "ANDROID_ID_SALT_PLACEHOLDER");

        Log.v("TEST", "ChocoApplication.android_id:"+android_id);

        Log.v("TEST", "getResources().getConfiguration().locale:"+getResources().getConfiguration().locale);

        // Unsupported interface languages fall back to English
        if (!("ru".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "de".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "en".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "es".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "fr".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "it".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "tr".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "ja".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "ko".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "uk".equals(getResources().getConfiguration().locale.getLanguage()) ||

                "zh".equals(getResources().getConfiguration().locale.getLanguage()))) {

            // Locale.setDefault also changes the formatting of the String.format and
            // SimpleDateFormat calls elsewhere in this class. The new Configuration carries only
            // the locale and is pushed into the application resources, so later string lookups
            // resolve to the English resources.
            currentLocale = new Locale("en", "GB");
            Locale.setDefault(currentLocale);
            Configuration config = new Configuration();
            config.locale = currentLocale;
            getApplicationContext().getResources().updateConfiguration(config, null);

        } else {
            // Only the language of a supported locale was checked, so its country part is kept as
            // is.
            currentLocale = getResources().getConfiguration().locale;
        }

        Log.v("TEST", "current getResources().getConfiguration().locale:"+getResources().getConfiguration().locale);

        // Snapshot of the configuration at start; switchStatusBarVisibility and
        // getSearchPhotoWidth read currentOrientation.
        ChocoApplication.currentOrientation = getResources().getConfiguration().orientation;
            
        ChocoApplication.currentConfig = getResources().getConfiguration();

        Log.i(TAG, "*** ChocoAplication.onCreate() started " + this);

        long start = System.currentTimeMillis();


        Log.i(TAG, "about to call initGoogleAnalytics");

        // Needs GA_PROPERTY_ID and android_id, both set above.
        initGoogleAnalytics();
        
        

        FlurryAgent.setLogEnabled(true);

        FlurryAgent.init(this, getResources().getString(R.string.FLURRY_API_KEY));

        // Touches the image-loader singleton so that it is created during start-up rather than on
        // first image use.
        ImageLoaderHelper.getInstance();

        Log.i(TAG, "*** ChocoAplication.onCreate() completed in " + (System.currentTimeMillis() - start) + " ms");


    }
    
    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex must be installed right after the base context is attached and before any class
        // from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    public static ChocoApplication getInstance() {
        return instance;
    }
    
    public RotateAnimation getRotateAnimation() {
        // Returns a new animation on each call, so views never share one running instance.
        return createAnimation();
    }

    public void setAsyncTask(LPAsyncTask<Void, Void, Void> asyncTask) {
        // Replaces any earlier pending task without cancelling it.
        this.asyncTask = asyncTask;
    }
    
    public int getApplicationStatus() {
        return status.get();
    }
    
    public void setApplicationStatus(int status) {
        this.status.set(status);
    }
    
    public boolean getResumed() {
        return resumed.get();
    }

    /**
     * Pausing moves a signed-in status (USER_AUTH or PAUSED) to PAUSED; deleted, banned and
     * offline stay. Resuming always starts a re-init with runAsyncTask true.
     */
    public void setResumed(boolean resumed) {
        this.resumed.set(resumed);

        if (!resumed) {
            // Example: status 2 becomes 4, 100 stays 100 and 1 (create-user master) stays 1.
            if (getApplicationStatus() >= APP_STATUS_USER_AUTH && getApplicationStatus() < APP_STATUS_USER_IS_DELETED) {
                setApplicationStatus(ChocoApplication.APP_STATUS_PAUSED);
            }
        } else {
            // With true, the PAUSED test in resume is bypassed, so status 2 and status 4 both
            // re-initialise; 0, 1, -1 and 100 to 102 do nothing.
            resume(true);
        }
    }

    /**
     * Starts location updates and a background re-initialisation of the account. runAsyncTask is
     * echoed back to onPostExecute as the flag that allows the pending task to run; with false,
     * only a PAUSED status re-initialises, and the pending task is not started.
     */
    private void resume(final boolean runAsyncTask) {

        // Only a signed-in status (USER_AUTH or PAUSED) leads to a re-init. Deleted, banned and
        // offline (100 to 102) keep their status.
        if (getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH && getApplicationStatus() < ChocoApplication.APP_STATUS_USER_IS_DELETED &&
                (runAsyncTask || getApplicationStatus() == ChocoApplication.APP_STATUS_PAUSED)) {
            getGeoLocation().startLocationUpdates();

            final LPAsyncTask<Boolean, Void, Boolean> initUserTask = new LPAsyncTask<Boolean, Void, Boolean>(null) {
                @Override
                protected Boolean doInBackground(Boolean... params) {
                    // Holding lock keeps two overlapping resume tasks from initialising the user
                    // at the same time.
                    synchronized (lock) {
                        getAccountService().initUser(true);
                    }
                    // Echoes the runAsyncTask argument so that onPostExecute knows whether to
                    // start the pending task.
                    return params[0];
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    // Tells each fragment of the home activity that fresh user data is loaded;
                    // every non-null fragment in that manager is cast to BaseFragment, so all of
                    // them are expected to extend it.
                    if (UserHomeActivity.getInstance() != null) {
                        FragmentManager manager = UserHomeActivity.getInstance().getSupportFragmentManager();
                        if (manager != null && manager.getFragments() != null) {
                            for(Fragment fragment:manager.getFragments()) {
                                if (fragment != null) {
                                    ((BaseFragment)fragment).onPostResume();
                                }
                            }
                        }
                    }

                    // Run the pending task once the user has been re-initialised
                    if (result && asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                        // A finished AsyncTask cannot be executed again, so it is dropped instead;
                        // a task still pending is launched.
                        if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                            asyncTask = null;
                        } else {
                            try {
                                asyncTask.executeInThreadPool();
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }
                    // Status returns to USER_AUTH at the end, whether or not the pending task ran.
                    setApplicationStatus(ChocoApplication.APP_STATUS_USER_AUTH);

                }
            };
            // The boolean reaches doInBackground as params[0].
            initUserTask.executeInThreadPool(runAsyncTask);
        }
    }

    /**
     * The first call builds the helper from the four key parts, seeds SKUList with every one-time
     * and subscription id mapped to null, then starts asynchronous setup whose success callback
     * queries purchases. Later calls skip straight to getPurchases, which itself waits for
     * isGoogleVendingReady.
     */
    public void setupGoogleVending() {

        if (ChocoApplication.isGooglePlayServicesAvailable) {
            if (mHelper == null) {
                String base64EncodedPublicKey = GOOGLE_PUBLIC_KEY_1 + GOOGLE_PUBLIC_KEY_2;
                base64EncodedPublicKey = base64EncodedPublicKey + GOOGLE_PUBLIC_KEY_3;
                base64EncodedPublicKey = base64EncodedPublicKey + GOOGLE_PUBLIC_KEY_4;
                mHelper = new IabHelper(ChocoApplication.getInstance(), base64EncodedPublicKey);

                mHelper.enableDebugLogging(true, "IAB");

                // Keys come from both id arrays; an id repeated across them collapses into one
                // entry.
                getInstance().SKUList = new HashMap<String, String>();

                for (String SKU_ID:GOOGLE_SKU_LIST) {
                    getInstance().SKUList.put(SKU_ID, null);
                }
                for (String SKU_SUBS_ID:GOOGLE_SKU_SUBS_LIST) {
                    getInstance().SKUList.put(SKU_SUBS_ID, null);
                }

                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            Log.w("TEST", "Problem setting up In-app Billing: " + result);
                            // With isGoogleVendingReady false, getPurchases returns without
                            // querying.
                            isGoogleVendingReady = false;
                        } else {
                            Log.w("TEST", "Setting up In-app Billing is OK: " + result);
                            try {
                                isGoogleVendingReady = true;
                                getPurchases();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            } else {
                getPurchases();
            }
        }
    }
    
    /**
     * Queries the inventory, with details, for every id in SKUList; the query is skipped while
     * billing is not ready or another helper operation is running. On success each known product's
     * price goes into SKUList, an owned one-time purchase is sent for confirmation with 3, and an
     * owned subscription is sent with 10 only when the user is not VIP. Exceptions in the callback
     * are printed and swallowed.
     */
    public void getPurchases() {
        final ArrayList<String> skuList = new ArrayList<String>();

        // The query gets its own copy of the ids, so the callback can update SKUList values
        // without touching the list being queried.
        skuList.addAll(SKUList.keySet());

        if (isGoogleVendingReady && !mHelper.isAsyncInProgress()) {
            mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    try {

                        // A failed query leaves the prices and googleInventory unchanged and only
                        // marks the details as not ready.
                        if (result.isFailure()) {
                            ChocoApplication.isSKUDetailsReady = false;
                        } else {
                            googleInventory = inventory;
                            for(int i = 0; i < GOOGLE_SKU_LIST.length; i++) {
                                SkuDetails det = inventory.getSkuDetails(GOOGLE_SKU_LIST[i]);
                                if (det != null) {
                                    String itemType = det.getType();
                                    // Only ids whose details report type inapp are priced here;
                                    // any other type in this array is skipped.
                                    if (itemType.equals("inapp")) {
                                        SKUList.put(GOOGLE_SKU_LIST[i], inventory.getSkuDetails(GOOGLE_SKU_LIST[i]).getPrice());
                                        Purchase notConsumedPurchase = inventory.getPurchase(GOOGLE_SKU_LIST[i]);
                                        // A one-time purchase still in the inventory has not been
                                        // consumed; it is logged to Flurry and then resubmitted to
                                        // the server.
                                        if (notConsumedPurchase != null) {
                                                try {
                                                    Map<String, String> flur_non_consumed = new HashMap<String, String>();

                                                    flur_non_consumed.put("SKU", (notConsumedPurchase != null ? notConsumedPurchase.getSku() : null));

                                                    flur_non_consumed.put("user", String.valueOf(ChocoApplication.getInstance().getAccountService().getUser().uid));

                                                    flur_non_consumed.put("token", (notConsumedPurchase != null ? notConsumedPurchase.getToken() : null));

                                                    flur_non_consumed.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);

                                                    flur_non_consumed.put("OS", Build.VERSION.RELEASE);

                                                    FlurryAgent.logEvent("non consumed onQueryInventoryFinished", flur_non_consumed);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                getAccountService().makePaymentConfirmation(
                                                        notConsumedPurchase.getSku(),
                                                        notConsumedPurchase.getToken(),
                                                        null,
                                                        null,
                                                        notConsumedPurchase,
                                                        3,
                                                        null
                                                );
                                            }
                                    }
                                }
                            }
                            for(int i = 0; i < GOOGLE_SKU_SUBS_LIST.length; i++) {
                                SkuDetails det = inventory.getSkuDetails(GOOGLE_SKU_SUBS_LIST[i]);
                                if (det != null) {
                                    String itemType = det.getType();
                                    if (itemType.equals("subs")) {
                                        SKUList.put(GOOGLE_SKU_SUBS_LIST[i], inventory.getSkuDetails(GOOGLE_SKU_SUBS_LIST[i]).getPrice());
                                        Purchase notConsumedPurchase = inventory.getPurchase(GOOGLE_SKU_SUBS_LIST[i]);
                                        // An active subscription stays in the inventory, so it is
                                        // resubmitted only when a user is loaded who is not
                                        // already VIP; otherwise each query would send it again.
                                        if (notConsumedPurchase != null && getAccountService().getUser() != null && !getAccountService().getUser().checkIsVip()) {
                                            try {
                                                Map<String, String> flur_non_consumed = new HashMap<String, String>();

                                                flur_non_consumed.put("SKU", (notConsumedPurchase != null ? notConsumedPurchase.getSku() : null));

                                                flur_non_consumed.put("user", String.valueOf(ChocoApplication.getInstance().getAccountService().getUser().uid));

                                                flur_non_consumed.put("token", (notConsumedPurchase != null ? notConsumedPurchase.getToken() : null));

                                                flur_non_consumed.put("model", Build.MODEL + "," + Build.PRODUCT + "," + Build.BOARD);

                                                flur_non_consumed.put("OS", Build.VERSION.RELEASE);

                                                FlurryAgent.logEvent("non consumed onQueryInventoryFinished subs", flur_non_consumed);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            getAccountService().makePaymentConfirmation(
                                                    notConsumedPurchase.getSku(),
                                                    notConsumedPurchase.getToken(),
                                                    null,
                                                    null,
                                                    notConsumedPurchase,
                                                    10,
                                                    null
                                            );
                                        }
                                    }
                                }
                            }
                            // Set only after both loops finish; an exception inside them leaves
                            // the previous value.
                            ChocoApplication.isSKUDetailsReady = true;
                        }
                    } catch (Exception e)  {
                        e.printStackTrace();
                    }


                }
            });
        }
    }
    
    public boolean isResumed() {
        // True only when the foreground flag is set and the status is exactly USER_AUTH; PAUSED,
        // or a re-initialisation still running, gives false.
        return getResumed() && getApplicationStatus() == ChocoApplication.APP_STATUS_USER_AUTH;
    }
    
    /**
     * Builds one shared client on first use, with a 2 s connect timeout, a 5 s read timeout and
     * cookies kept in the app CookieManager, which is set to accept every cookie. The class-level
     * synchronized makes concurrent first calls build it only once.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (okHttpClient == null) {

            Log.i(TAG, "about to create OKHttp client");

            CookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            try {
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(2000, TimeUnit.MILLISECONDS)
                        .readTimeout(5000, TimeUnit.MILLISECONDS)
                        .cookieJar(new JavaNetCookieJar(CookieManager.getInstance()))
                        .followSslRedirects(true)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return okHttpClient;
    }

    /**
     * Builds a new client on every call, with longer limits for uploads (15 s connect, 40 s read);
     * it shares the same cookie store, so session cookies carry over.
     */
    public static synchronized OkHttpClient getUploadHttpClient() {
        CookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        OkHttpClient okUploadHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .cookieJar(new JavaNetCookieJar(CookieManager.getInstance()))
                .build();
        return okUploadHttpClient;
    }

    /**
     * Runs its full pass once per process until isInitialized is reset. It restores the cached
     * constant and profile dictionaries, asks the server for fresh ones when the status is at or
     * below CREATE_USER_MASTER, then sets the status to USER_AUTH if a stored user exists and to
     * CREATE_USER_MASTER otherwise. It returns that status; later calls return the current one.
     */
    public int init() {

        int result;

        if (!isInitialized()) {

            Log.i("TEST", "*** ChocoAplication.init() started");

            long start = System.currentTimeMillis();

            try {
                String constDictStr = ru.beltabex.util.Settings.getConstDictionary();
                if(constDictStr != null){
                    constantDictionary = new JSONObject(constDictStr);
                    Log.v("TEST","Get constant dictionary from preferences");
                }
            } catch (Exception e) {}

            try {
                String constDictStr = ru.beltabex.util.Settings.getProfileDictionary();
                if(constDictStr != null){
                    profileDictionary = new JSONObject(constDictStr);
                    Log.v("TEST","Get profile dictionary from preferences");
                }
            } catch (Exception e) {}
                
            Log.v("TEST","init() getApplicationStatus():"+getApplicationStatus());

            // The status starts at 0 (UNKNOWN), so a first init before any status change fetches
            // both dictionaries; a status at USER_AUTH or above relies on the cached copies.
            if (getApplicationStatus() <= ChocoApplication.APP_STATUS_CREATE_USER_MASTER) {
                Log.i(TAG, "about to call getConstantDictionaryAsync()");

                getAccountService().getConstantDictionaryAsync();

                Log.i(TAG, "about to call getProfileDictionaryAsync()");

                getAccountService().getProfileDictionaryAsync();
            }

            User user = getAccountService().getUser();

            Log.i(TAG, "Settings.getUser(this) " + user);

            // Example: a stored user gives 2 and no user gives 1, even if the status was PAUSED or
            // banned before.
            setApplicationStatus(user != null ?
                    ChocoApplication.APP_STATUS_USER_AUTH :
                    ChocoApplication.APP_STATUS_CREATE_USER_MASTER);

            Log.i(TAG, "*** ChocoAplication.init() completed in " + (System.currentTimeMillis() - start) + " ms, status " + status);
             isInitialized = true;
            result = status.get();
        } else {
            result = getApplicationStatus();
        }
        return result;
    }

    /**
     * Reads profileDictionary[fieldName].options and returns their id values in order; a missing
     * field or options array gives an empty array, and an option without an id gives 0. Example:
     * options [{id:1},{id:5}] give {1, 5}.
     */
    public int[] getProfileDictionaryOptionsIDs(String fieldName) {
        int [] ids;
        JSONObject field_data = ChocoApplication.getInstance().profileDictionary.optJSONObject(fieldName);
        JSONArray field_options = field_data != null ? field_data.optJSONArray("options") : null;
        if (field_options == null) {
            return new int[0];
        }
        ids = new int [field_options.length()];
        for (int i = 0; i < field_options.length(); i++) {
            JSONObject option_data = field_options.optJSONObject(i);
            ids[i] = option_data.optInt("id");
        }

        return ids;
    }

    /**
     * Looks up an option by id and picks its label. An unknown field, or id 0 when forDisplaing is
     * set, gives an empty string, and so does an id with no match. With duplicate ids the last
     * match wins, because the loop does not stop. Example: gender "F", forDisplaing true and id 3
     * read display_f of option 3, falling back to display.
     */
    public String getProfileDictionaryOptionNameByID(String fieldName, int id, String gender, boolean forDisplaing) {
        String optionName = "";
        JSONObject field_data = ChocoApplication.getInstance().profileDictionary.optJSONObject(fieldName);
        if (field_data != null && !(forDisplaing && id == 0)) {
            JSONArray field_options = field_data.optJSONArray("options");
            for (int i = 0; i < field_options.length(); i++) {
                JSONObject option_data = field_options.optJSONObject(i);
                int optId = option_data.optInt("id");
                if (id == optId) {
                    optionName = option_data.optString("text");

                    // Gender-specific variant, e.g. "display_m" or "text_f"
                    if (gender != null) {
                        String nameDisp = option_data.optString((forDisplaing ? "display" : "text") + "_" + gender.toLowerCase());
                        optionName = nameDisp;
                    }

                    // optString returns an empty string for a missing key, which is what triggers
                    // this fallback to the plain display or text key.
                    if (optionName.isEmpty() || gender == null ) {
                        String nameDisp = option_data.optString(forDisplaing ? "display" : "text");
                        optionName = nameDisp;
                    }
                }
            }
        } else {
            optionName = "";
        }

        return optionName;
    }
    
    public void setUserHomeActivity(UserHomeActivity userHomeActivity) {
        Log.e("TEST", "userHomeActivity "+userHomeActivity);
        this.userHomeActivity = userHomeActivity;
    }
    
    public UserHomeActivity getUserHomeActivity() {
        return userHomeActivity;
    }

    /**
     * Configures the shared analytics instance and creates one tracker; every hit from it carries
     * the device id as the user id through the &uid parameter.
     */
    private void initGoogleAnalytics() {

        googleAnalytics = GoogleAnalytics.getInstance(this);

        googleAnalytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);

        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        // Needs GA_PROPERTY_ID, which onCreate reads before calling this method.
        googleAnalyticsTracker = googleAnalytics.newTracker(GA_PROPERTY_ID);

        googleAnalyticsTracker.set("&uid", android_id);

    }

    /**
     * The parent of the cache directory is the app's private data directory; its contents are
     * deleted except lib, databases and shared_prefs, then Glide's disk cache is cleared. Glide
     * requires clearDiskCache to run off the main thread, so this method should be called from a
     * background thread.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        clearDir(appDir);

        Context context = ChocoApplication.this;
        Glide.get(context).clearDiskCache();
    }

    // Deletes the app's data directory contents, keeping libraries, databases and preferences
    private void clearDir(File appDir) {
        if(appDir.exists()){
            String[] children = appDir.list();
            for(String s : children){
                // Names are compared at the top level only, so the cache directory itself is
                // deleted along with every other entry not listed here.
                if (!s.equals("lib") && !s.equals("databases") && !s.equals("shared_prefs")){
                    deleteDir(new File(appDir, s));
                    Log.i("TEST", "appDir:"+ appDir + " File:"+ s + " DELETED");
                }
            }
        }
    }

    /**
     * Deletes depth-first, children before the directory itself, because File.delete removes only
     * empty directories. It stops at the first child that cannot be deleted and returns false
     * without trying the rest or the directory; a null dir also gives false.
     */
    private static boolean deleteDir(File dir) {
        boolean result = false;
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                boolean success = true;
                if (children != null) {
                    for (int i=0; i<children.length; i++) {
                        boolean success1 = deleteDir(new File(dir, children[i]));
                        if (!success1) {
                            success = false;
                            break;
                        }
                    }
                }
                if (!success) {
                    return result;
                }
            }
            result = dir.delete();
        }
        return result;
    }

    
    /**
     * Both senders use the tracker created in onCreate; the screen name set on the shared tracker
     * also tags every later hit until it is changed.
     */
    public static void sendGoogleAnalyticsScreenView(String screenName) {
        googleAnalyticsTracker.setScreenName(screenName);
        googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    public static void sendGoogleAnalyticsEvent(String screenName, String category, String action, String label) {
        googleAnalyticsTracker.setScreenName(screenName);
        googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
              .setCategory(category)
              .setAction(action)
              .setLabel(label)
              .build());
    }

    /**
     * Created lazily under the instance lock, so concurrent callers get the same service;
     * getGeoLocation and getLongPollingObservable follow the same pattern.
     */
    public synchronized AccountService getAccountService() {

        if (mAccountService == null) {
            mAccountService = new AccountService();
        }

        return mAccountService;
    }

    /**
     * Stops only the long-polling service, like stopLongPollingClientService; failures are logged
     * rather than thrown.
     */
    public void stopServices() {

        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public void startLongPollingClientService() {

        startService(new Intent(this, LongPollingClientService.class));
    }

    public void stopLongPollingClientService() {

        try {
            stopService(new Intent(this, LongPollingClientService.class));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public synchronized GeoLocationService getGeoLocation() {

        if (mLocation == null) {
            mLocation = new GeoLocationService();
        }

        return mLocation;
    }

    public synchronized LongPollingObservable getLongPollingObservable() {

        if (mObservable == null) {
            mObservable = new LongPollingObservable(this);
        }

        return mObservable;
    }
    
    public boolean isInChat() {
        return false;
    }
    
    public int getDefaultBigPhotoStubResId(AbstractUser user) {
        // A generic placeholder when there is no user, the male one when gender is exactly "M",
        // and the female one for any other value, including null.
        return user == null ? R.drawable.stub_default_big_photo :
                "M".equals(user.gender) ? R.drawable.stub_default_user_male_big :
                R.drawable.stub_default_user_female_big;
    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void onLowMemory() {

    }

    public void showToast(int textId) {
        showToast(textId, Toast.LENGTH_SHORT);
    }

    /**
     * Resolves the text resource and forwards it; a missing resource id is logged instead of
     * thrown.
     */
    public void showToast(int textId, int duration) {
        try{
            String stringToast = getText(textId).toString();
            showToast(stringToast, duration);
        }catch (Exception e){
            Log.e(TAG, "", e);
        }
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }
    
    /**
     * Shows nothing for null or blank text. Since LENGTH_SHORT is 0 and LENGTH_LONG is 1, the
     * duration test rejects only negative values: 0, 1 and any positive number pass.
     */
    public void showToast(String text, int duration) {

        if (text != null && text.trim().length() != 0 && (duration == Toast.LENGTH_LONG || duration == Toast.LENGTH_SHORT || duration > 0)) {

            // Posts the toast to the UI thread via onPostExecute
            final LPAsyncTask<Object, Void, String> task = new LPAsyncTask<Object, Void, String>(null) {

                // Kept in the task because onPostExecute receives only the string.
                private int duration;

                @Override
                protected String doInBackground(Object... params) {

                    // The background step only unpacks the arguments; the Toast is built in
                    // onPostExecute, which for an AsyncTask runs on the main thread.
                    duration = (Integer) params[1];
                    String toShow = (String) params[0];
                    return toShow;
                }

                @Override
                protected void onPostExecute(String toShow) {
                    try {
                        super.onPostExecute(toShow);
                        Toast toast = Toast.makeText(ChocoApplication.this, toShow, duration);
                        toast.show();
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            };

            task.executeInThreadPool(text, duration);
        }
    }

    public Intent getCreateUserMasterIntent() {
        Intent intent = new Intent(this, CreateUserMasterStep1.class);
        return intent;
    }

    public Intent getUserHomeIntent() {

        Intent intent = new Intent(this, UserHomeActivity.class);

        // NEW_TASK with CLEAR_TASK finishes every activity already in the task before the home
        // screen starts, so Back does not return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }
    
    public Intent getSplashIntent() {
        Intent intent = new Intent(this, SplashActivity.class);
        // Clears the task like the home intent, without a transition animation, and carries
        // init=true for the splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("init", true);
        return intent;
    }
    
    public static void showSoftKeyboard(Context context, final int showFlag, final int hideFlag) {
        if (context != null) {
            final InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the current state, so calling it while the keyboard is already
            // showing can hide it.
            inputMgr.toggleSoftInput(showFlag, hideFlag);
        }
    }
    
    public static void hideSoftKeyboard(final Activity activity, final int flag) {
        if (activity != null) {
            try{
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard only when the activity has a focused view with a window
                // token; otherwise nothing happens.
                if(imm != null && activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), flag);
                }
            }
            catch (Exception e){
                Log.d(TAG, "", e);
            }
        }
    }
    
    /**
     * Walks the view tree recursively, enabling or disabling controls and dimming disabled ones to
     * half alpha. CheckBox is a Button subclass, hence the explicit exclusion. Edit texts are
     * skipped only at the top level of a drawer call, because nested groups are always searched
     * with isOnDrawer false. A view passed in that is not a ViewGroup fails the cast, and the
     * exception is printed.
     */
    public void setEnabledButtonsState(View view, boolean isEnabled, boolean isOnDrawer) {
        try {
            ViewGroup vg = (ViewGroup) view;
            for ( int i = 0, count = vg.getChildCount(); i < count; i++ ) {
                View v = vg.getChildAt(i);
                if((v instanceof Button) && !(v instanceof CheckBox) || (!isOnDrawer && v instanceof EditText)) {
                    v.setEnabled(isEnabled);
                    v.setAlpha(isEnabled ? 1.0f : 0.5f);
                } else if (v instanceof ViewGroup) {
                    setEnabledButtonsState(v, isEnabled, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize attribute to pixels; the result is 0 if the theme
        // does not define it.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Prefers the platform dimension status_bar_height. If it is missing or 0, a fixed value is
     * chosen by density bucket: 38 for high, 25 for medium, 19 for low and 25 for any other
     * density, such as xhdpi.
     */
    public static int getStatusBarHeight(final Activity activity) {
        int result = 0;

        try {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }

            if (result > 0) {

                return result;
            }
        } catch(Exception e) {
            Log.d(TAG, "", e);
        }

        // Fallback by screen density when the system dimension is unavailable
        try {

            // Needs displayMetrics from onCreate; if it is null, the exception is logged and 0 is
            // returned.
            DisplayMetrics displayMetrics = ChocoApplication.displayMetrics;
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    result = HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    result = LOW_DPI_STATUS_BAR_HEIGHT;
                    break;
                default:
                    result = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
            }
        } catch(Exception e) {
            Log.d(TAG, "", e);
        }

        return result;
    }
    
    public boolean isStatusBarHidden() {
        return hiddenStatusBar;
    }

    /**
     * Hides or shows the action bar and locks or unlocks the drawer; on tablets, showing also
     * makes the home activity's drawer list visible and enabled. Below API 13 (HONEYCOMB_MR2) it
     * returns early, leaving hiddenStatusBar unchanged.
     */
    public void switchStatusBarVisibility(Activity activity, boolean needToHide) {
        if (activity != null) {
            if (!needToHide && ChocoApplication.isTablet && UserHomeActivity.getInstance() != null) {
                UserHomeActivity.getInstance().drawerAdapter.drawerList.setVisibility(View.VISIBLE);
                UserHomeActivity.getInstance().drawerAdapter.drawerList.setAlpha(1f);
                UserHomeActivity.getInstance().drawerAdapter.drawerList.setEnabled(true);
            }
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    return;
                }
                // The cast requires an AppCompatActivity; any other activity throws, which is
                // logged, and the hidden flag is still stored below.
                final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    if (needToHide){
                        actionBar.hide();
                    }else{
                        actionBar.show();
                    }
                }
                if (mDrawerLayout != null) {
                    if (needToHide) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        // The drawer is unlocked only in portrait; in landscape its lock mode is
                        // left as it was.
                        if (ChocoApplication.currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            hiddenStatusBar = needToHide;
        }
    }

    /**
     * Border and corner sizes are fixed dp values converted to pixels; at density 1.5, 2 dp gives
     * ceil(3.0) = 3 px and 1 dp gives ceil(1.5) = 2 px.
     */
    public int getBorderWidth() {

        int borderWidth = convertDPtoPX(2);

        return borderWidth;
    }

    public int getStarBorderWidth() {

        int borderWidth = convertDPtoPX(1);

        return borderWidth;
    }

    public int getRoundedCornerSize() {
        
        int roundedCornerSize = convertDPtoPX(4);

        return roundedCornerSize;
    }

    /**
     * Empties the in-memory caches and deletes every row of the Photo, ChatMessage, OtherUser and
     * User tables on the calling thread.
     */
    public static void clearDBandMaps() {
        ChocoApplication.chatUsersListMap.clear();

        ChocoApplication.meetingsDataMap.clear();
        ChocoApplication.meeteingPageDataMap.clear();

        ChocoApplication.sympathyDataMap.clear();
        ChocoApplication.sympathyPageDataMap.clear();

        new Delete().from(Photo.class).execute();
        new Delete().from(ChatMessage.class).execute();
        new Delete().from(OtherUser.class).execute();
        new Delete().from(User.class).execute();
    }

    private RotateAnimation createAnimation() {
        // One full turn around the view's centre every 600 ms, repeating forever.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(600);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    /**
     * Gives every tab that has a title the indicator background and the unselected colour, then
     * recolours the current one. Finally the current tab's background is replaced by the selected
     * drawable, using setBackgroundDrawable before API 16, where setBackground does not exist.
     */
    public void setUpTabsStyle(TabHost tabs) {
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            View v = tabs.getTabWidget().getChildAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if (tv != null) {
                v.setBackgroundResource(R.drawable.tab_indicator_ab_loveplanet);
                tv.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
                if(i == tabs.getCurrentTab()) {
                    tv.setTextColor(getResources().getColor(R.color.selected_tab));
                }
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_choco));
        }
        else {
            tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected_choco));
        }

    }


    /**
     * Non-positive input returns null. Values below 1000 are passed to the first format truncated
     * to int, e.g. 850.7 gives 850. From 1000 on, the value divided by 1000 goes to the second
     * format below 10000 and to the third above, e.g. 2500 gives 2.5.
     */
    public String getDistanceText(float distance) {

        String result = null;

        if (distance <= 0.0f) {


        } else if (distance < 1000.0f) {

            result = String.format(getInstance().getString(R.string.str_distance_from_me_1), (int) distance);

        } else if (distance < 10000.0f) {

            result = String.format(getInstance().getString(R.string.str_distance_from_me_2), distance / 1000.0f);

        } else {

            result = String.format(getInstance().getString(R.string.str_distance_from_me_3), distance / 1000.0f);
        }

        return result;
    }

    public void initNumberPicker(int min, int max, int initVal, NumberPicker numberPicker) {
        // The range is set before the value, because NumberPicker clamps the value to the current
        // range. Blocking descendant focus keeps the inner text field from taking focus, and
        // turning off wrapping makes min and max hard ends.
        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(max);
        numberPicker.setValue(initVal);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(false);
        ChocoApplication.getInstance().setNumberPickerTextColor(numberPicker, 0xff000000, 0xff111111);
        numberPicker.setVisibility(View.VISIBLE);
        numberPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Keep scrolling containers from stealing the drag gesture
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }

                // Move events are fed to the picker itself and then consumed, so the parent never
                // receives them; other events fall through to the default handling.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    v.onTouchEvent(event);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Drawer registered by the home screen; switchStatusBarVisibility skips the drawer locking
     * while it is null.
     */
    private LPDrawer mDrawerLayout;
    
    public LPDrawer getDrawerLayout() {
        return mDrawerLayout;
    }
    
    public void setDrawerLayout(LPDrawer dw) {
        this.mDrawerLayout = dw;
    } 

    /**
     * On tablets the drawer width is subtracted first: the full drawer in landscape, the icon row
     * in portrait. Two side margins and one gap per column are then removed, and the rest is split
     * evenly. Example: a 1080 px phone at density 3 with 4 dp margin, 2 dp gap and 3 columns gives
     * (1080 - 24 - 18) / 3 = 346 px.
     */
    public int getSearchPhotoWidth(int marginDP, int gapDP, int columnsNum) {

        int searchPhotoWidth = isTablet ? (displayMetrics.widthPixels -
                getResources().getDimensionPixelSize(currentOrientation ==
                        Configuration.ORIENTATION_LANDSCAPE ? R.dimen.nav_drawer_width :
                        R.dimen.nav_driver_icon_row_width)) :
                displayMetrics.widthPixels;

        searchPhotoWidth = (searchPhotoWidth - convertDPtoPX(marginDP) * 2 - convertDPtoPX(gapDP) * columnsNum) / columnsNum;

        return searchPhotoWidth;
    }

    /**
     * Same formula as getSearchPhotoWidth, applied to a given window width with no drawer
     * adjustment.
     */
    public int getSearchPhotoWidthInWindow(int marginDP, int gapDP, int columnsNum, int windowWidth) {

        int searchPhotoWidth = windowWidth;

        searchPhotoWidth = (searchPhotoWidth - convertDPtoPX(marginDP) * 2 - convertDPtoPX(gapDP) * columnsNum) / columnsNum;

        return searchPhotoWidth;
    }

    /**
     * Rounds up, so a small value never shrinks to zero: 1 dp at density 0.75 gives ceil(0.75) = 1
     * px.
     */
    public int convertDPtoPX(int valueDP) {
        float logicalDensity = displayMetrics.density;
        int valuePX = (int) Math.ceil(valueDP * logicalDensity);
        return valuePX;
    }

    /**
     * Decodes a raw resource, returning null if the data cannot be decoded; a failure on close is
     * ignored, since the bitmap is already decoded by then.
     */
    public Bitmap loadRawBitmap(int imageId) {

        Bitmap bmp = null;

        InputStream is = getResources().openRawResource(imageId);

        bmp = BitmapFactory.decodeStream(is);

        try {
            is.close();
        } catch (IOException e) {
        }

        return bmp;
    }

    public boolean isPortrait() {
        // A square screen counts as landscape, because equal sides fail the comparison.
        return ChocoApplication.displayMetrics.heightPixels > ChocoApplication.displayMetrics.widthPixels;
    }

    /**
     * Re-reads the stored height for the current orientation on each call and refreshes the cached
     * field; the result is 0 until a height has been saved.
     */
    public int getCurrentKeyboardHeight() {
        int height = 0;

        if (isPortrait()) {
            keyboardHeightPortrait = getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).getInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, 0);
            height = keyboardHeightPortrait;
        } else {
            keyboardHeightLandscape = getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE).getInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, 0);
            height = keyboardHeightLandscape;
        }

        return height;
    }

    /**
     * The orientation is judged by isPortrait at the time of the call; commit writes
     * synchronously, so the value is on disk when the method returns.
     */
    public void setCurrentKeyboardHeight(int kbHeight) {

        SharedPreferences pref;
        if (isPortrait()) {
            keyboardHeightPortrait = kbHeight;
            pref = getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE);
            pref.edit().putInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, keyboardHeightPortrait).commit();
            isKeyboardAppearPortrait = true;
        } else {
            keyboardHeightLandscape = kbHeight;
            pref = getSharedPreferences(PREF_KEYBOARD_NAME, MODE_PRIVATE);
            pref.edit().putInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, keyboardHeightLandscape).commit();
            isKeyboardAppearLandscape = true;
        }
    }

    public void detectTabletDevice() {

        // isTablet comes from a resource flag, not from the size; the diagonal is computed
        // separately from pixel counts and physical dpi. Example: 1080 x 1920 px at 480 dpi on
        // both axes gives 2.25 and 4 inches, a diagonal of about 4.59.
        ChocoApplication.displayMetrics = getResources().getDisplayMetrics();

        int widthPixels = displayMetrics.widthPixels;

        int heightPixels = displayMetrics.heightPixels;

        isTablet = getResources().getBoolean(R.bool.is_tablet);

        float widthDpi = displayMetrics.xdpi;

        float heightDpi = displayMetrics.ydpi;

        float widthInches = widthPixels / widthDpi;

        float heightInches = heightPixels / heightDpi;

        deviceDiagonalInInch = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        Log.v("TEST", "isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInInch);
    }

    /**
     * Every bit in the requested mask must be set. The default 7 enables all three sounds; a
     * stored 5 means MESSAGES (1) and LOOK (4) on and SYMPATHY (2) off, so checking 3 fails
     * because 5 & 3 is 1. The file and key share the PREF_NOTIFICATION_SOUND name.
     */
    public boolean isNotificationSoundEnabled(int soundMaskToCheck) {

        boolean isEnabled = false;

        int soundMask = getSharedPreferences(PREF_NOTIFICATION_SOUND, MODE_PRIVATE).getInt(PREF_NOTIFICATION_SOUND, 0x00000007);

        if ((soundMask & soundMaskToCheck) == soundMaskToCheck) {

            isEnabled = true;
        }

        return isEnabled;
    }

    /**
     * Stores the whole mask at once, replacing the previous one; callers combine the flags with |
     * before passing them.
     */
    public void setNotificationSound(int soundMask) {

        SharedPreferences pref;

        pref = getSharedPreferences(PREF_NOTIFICATION_SOUND, MODE_PRIVATE);
        pref.edit().putInt(PREF_NOTIFICATION_SOUND, soundMask).commit();
    }

    /**
     * Appends .json to the name and decodes the asset as UTF-8; an I/O error, such as a missing
     * asset, returns null.
     */
    public String loadJSONFromAsset(String fileName) {

        System.gc();
        String json = null;

        try {

            InputStream is = getAssets().open(fileName + ".json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {

            ex.printStackTrace();
            json = null;
        }

        return json;
    }
    
    public boolean isProfileChanged() {
        return profileIsChanged;
    }
    
    /**
     * Also records the time of the change, including when the flag is cleared.
     */
    public void setProfileIsChanged(boolean isChanged) {
        this.profileIsChanged = isChanged;
        this.profileLastChangedTimeStamp = System.currentTimeMillis();
    }

    public String getRelativeTime(long apiTime) {

        String relativeTime = null;

        // apiTime is in seconds and is converted to milliseconds; both moments are read in the
        // default time zone.
        long msgTime = apiTime * 1000l;

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(msgTime);

        int dayM = calendar.get(Calendar.DAY_OF_YEAR);

        int yearM = calendar.get(Calendar.YEAR);

        int hourM = calendar.get(Calendar.HOUR_OF_DAY);

        int minuteM = calendar.get(Calendar.MINUTE);
        
        int monthM = calendar.get(Calendar.MONTH) + 1;
        int dayMonthM = calendar.get(Calendar.DAY_OF_MONTH);

        long currTime = System.currentTimeMillis();

        calendar.setTimeInMillis(currTime);

        int day = calendar.get(Calendar.DAY_OF_YEAR);

        int year = calendar.get(Calendar.YEAR);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        int minute =  calendar.get(Calendar.MINUTE);

        // Under one hour gives the recent text and under two hours the one-hour text, measured on
        // elapsed time.
        if ((currTime - msgTime) < 3600000l) {

            relativeTime = getInstance().getString(R.string.str_recently);

        } else if ((currTime - msgTime) < 7200000l) {

            relativeTime = getInstance().getString(R.string.str_hour_ago);

        } else if ((year == yearM) && (day == dayM)) {

            // Difference of clock hours, not elapsed time: 15:10 minus 11:50 gives 4, though 3 h
            // 20 min passed. Up to 4 uses one string and more uses another.
            int hours = hour - hourM;

            relativeTime = String.format(getInstance()
                    .getString(hours <= 4 ? R.string.str_N_hours_ago
                            : R.string.str_NN_hours_ago), hours);

        } else if ((currTime - msgTime) < (((hour + 24) * 60 * 60 * 1000) + (minute * 60 * 1000))) {

            // The bound is the time since today's midnight (current hour and minute, seconds
            // ignored) plus 24 h, i.e. back to the start of yesterday. Example: now 09:30, message
            // 11.5 h ago at 22:00 is under 33.5 h and gives yesterday, 22:00.
            relativeTime = String.format("%s, %02d:%02d", getInstance()
                    .getString(R.string.str_yesterday), hourM, minuteM);

        } else if ((currTime - msgTime) < (((hour + 48) * 60 * 60 * 1000) + (minute * 60 * 1000))) {

            // The same bound plus another 24 h reaches the start of the day before yesterday; at
            // 09:30 that is 57.5 h.
            relativeTime = String.format("%s, %02d:%02d", getInstance()
                    .getString(R.string.str_before_yesterday), hourM, minuteM);

        } else if ((year == yearM)) {

            // Older messages in the current year show zero-padded day.month and time; other years
            // also show the four-digit year.
            relativeTime = String.format("%02d.%02d, %02d:%02d", dayMonthM, monthM, hourM, minuteM);

        } else {
            relativeTime = String.format("%02d.%02d.%d, %02d:%02d", dayMonthM, monthM, yearM, hourM, minuteM);
        }

        return relativeTime;
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes lowercase hex, padding
     * each byte to two digits, so 0x0a becomes 0a and the result has 32 characters. Null is
     * returned only when MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    // Recolours the picker text and divider through private NumberPicker fields
    public boolean setNumberPickerTextColor(NumberPicker numberPicker, int color, int dividerColor)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    // Reflection reaches the private paint that draws the wheel's other values,
                    // while the visible EditText is coloured separately; any failure leaves the
                    // colours unchanged without a message.
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                }
                catch(Exception e){}
            }
        }
        // The divider drawable is replaced by a flat colour; the method returns false in every
        // case.
        final Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, new ColorDrawable(dividerColor));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Expects each NumberPicker's EditText four levels below the DatePicker and casts every level
     * to ViewGroup; a different layout throws, and the catch-all leaves the remaining pickers
     * uncoloured. Returns false in every case.
     */
    public boolean setDatePickerTextColor(DatePicker datePicker, int color , int dividerColor )
    {
        try{
            final int count = datePicker.getChildCount();
            for(int i = 0; i < count; i++){
                View child = datePicker.getChildAt(i);

                for (int j=0; j<((ViewGroup) child).getChildCount(); j++) {
                    View child2 = ((ViewGroup) child).getChildAt(j);

                    for (int k=0; k<((ViewGroup) child2).getChildCount(); k++) {
                        View child3 = ((ViewGroup) child2).getChildAt(k);

                        for (int l=0; l<((ViewGroup) child3).getChildCount(); l++) {
                            View child4 = ((ViewGroup) child3).getChildAt(l);
                            if(child4 instanceof EditText){

                                Field selectorWheelPaintField = child3.getClass()
                                        .getDeclaredField("mSelectorWheelPaint");
                                selectorWheelPaintField.setAccessible(true);

                                ((Paint)selectorWheelPaintField.get(child3)).setColor(color);
                                ((EditText)child4).setTextColor(color);
                                child3.invalidate();


                                break;
                            }
                        }
                    }

                }

            }
            // Dividers are set on the children of the first child's first child, each cast to
            // NumberPicker.
            LinearLayout llFirst = (LinearLayout) datePicker.getChildAt(0);

            LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);

            for (int i = 0; i < llSecond.getChildCount(); i++) {
                NumberPicker picker = (NumberPicker) llSecond.getChildAt(i);
                Field[] pickerFields = NumberPicker.class.getDeclaredFields();
                for (Field pf : pickerFields) {
                    if (pf.getName().equals("mSelectionDivider")) {
                        pf.setAccessible(true);
                        pf.set(picker, new ColorDrawable(dividerColor));
                        break;
                    }
                }
            }

        }
        catch(Exception e){}
        return false;
    }
    
    /**
     * Copies the elements of each array, in argument order, into a new array; [1,2] and [3] give
     * [1,2,3], and the inputs are left unchanged.
     */
    public JSONArray concatJSONArray(JSONArray... arrs)
            throws JSONException {

        JSONArray result = new JSONArray();

        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }

        return result;
    }


    static final String ISO8601DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parses text in ISO8601DATEFORMAT, whose Z accepts an RFC 822 offset such as +0300. The
     * string must not be null; an empty or unparsable string returns a calendar holding the
     * current time.
     */
    public static Calendar getCalendarFromISO(String datestring) {
        Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone
                .getDefault(), java.util.Locale.getDefault());
        SimpleDateFormat dateformat = new SimpleDateFormat(ISO8601DATEFORMAT,
                Locale.getDefault());

        if (!datestring.isEmpty()) {
            try {
                Date date = dateformat.parse(datestring);

                date.setHours(date.getHours());
                calendar.setTime(date);
            } catch (Exception e) {
            }
        }
        return calendar;
    }

    /**
     * Joins frames with a literal backslash-n pair rather than a newline character, giving a
     * single line of text.
     */
    public static String getStackTraceAsString(Exception e) {
        StringBuilder stack = new StringBuilder();

        for(StackTraceElement element:e.getStackTrace()) {
            stack.append(element).append("\\n");
        }

        return stack.toString();
    }

    /**
     * Replaces only the last occurrence: a.b.c with target . and replacement - gives a.b-c. The
     * string is unchanged if the target is absent.
     */
    public static String replaceFromEnd(String baseString, String target, String replace) {

        int index = baseString.lastIndexOf(target);

        StringBuilder bld = new StringBuilder(baseString);
        if (index >= 0) {
            bld.replace(index, target.length() + index, replace);
        }
        return bld.toString();
    }

    /**
     * Formats the current moment in UTC as yyyy-MM-dd HH:mm:ss.
     */
    public static String getUTCdatetimeAsString() {

        final SimpleDateFormat sdf = new SimpleDateFormat(ChocoApplication.DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date());

        return utcTime;
    }

    /**
     * Shifts the current moment back by the local offset, including daylight saving when it is
     * active now, so the result read as local wall time shows UTC wall time. At UTC+3 it is three
     * hours less than System.currentTimeMillis(); an offset of +5:30 is split into 5 hours and 30
     * minutes.
     */
    public static long getUTCdatetimeAsTimeStamp() {


        Calendar c = Calendar.getInstance();

        TimeZone z = c.getTimeZone();

        int offset = z.getRawOffset();

        if(z.inDaylightTime(new Date())) {
            offset = offset + z.getDSTSavings();
        }

        int offsetHrs = offset / 1000 / 60 / 60;

        int offsetMins = offset / 1000 / 60 % 60;

        c.add(Calendar.HOUR_OF_DAY, (-offsetHrs));

        c.add(Calendar.MINUTE, (-offsetMins));

        return c.getTime().getTime();
    }

    /**
     * Input is in seconds; the result is the long date and the time in the user's formats, joined
     * by a space, or an empty string on any failure.
     */
    public String getLocalizedDateCurrentTimeZone(long timestampJSON)
    {
        String result="";
        try
        {
            Calendar calendar = Calendar.getInstance();
            // The formats below already show the instant in the default time zone.
            calendar.setTimeInMillis(timestampJSON * 1000L);
            DateFormat sdf = android.text.format.DateFormat.getLongDateFormat(this);
            DateFormat sdft = android.text.format.DateFormat.getTimeFormat(this);
            java.util.Date dateTime = calendar.getTime();

            result = sdf.format(dateTime) + " " + sdft.format(dateTime);
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss in the default time zone; text that does not match prints the
     * error and returns null.
     */
    public static Date stringDateToDate(String StrDate) {
        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            dateToReturn = dateFormat.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateToReturn;
    }
    
    /**
     * Builds a full-screen popup whose back button dismisses it, records it as the current popup
     * and returns it unshown, so callers call show(). With no listener given, a default one hides
     * the keyboard and clears the popup tracking on dismiss; a caller-supplied listener replaces
     * it, and then that caller must clear popupWindowInProgress and currentPopupWindow itself.
     */
    public LPPopupWindow showFullScreenPopup(final Activity context, final int rootViewGroupId,
                                            final int layoutId, PopupWindow.OnDismissListener dismissListener) {
        PopupWindow.OnDismissListener listener = dismissListener == null ? new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                popupWindowInProgress = false;
                currentPopupWindow = null;
            }
        } : dismissListener;
        final LPPopupWindow popup = new LPPopupWindow(context, rootViewGroupId, layoutId, LPPopupWindow.POPUP_WINDOW_TYPE_FULL_SCREEN, listener);
        popup.addViewListener(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        popupWindowInProgress = true;
        currentPopupWindow = popup;

        return popup;
    }
    
    public LPPopupWindow showPopup(final Activity context, final int rootViewGroupId,
                                                        final int layoutId, PopupWindow.OnDismissListener dismissListener) {
        // Window popup: tracking is cleared only when the back button is pressed. A dismissal by
        // any other route reaches only dismissListener and leaves the popup marked as in progress
        // unless that listener clears it.
        final LPPopupWindow popup = new LPPopupWindow(context, rootViewGroupId, layoutId, LPPopupWindow.POPUP_WINDOW_TYPE_WINDOW, dismissListener);
        popup.addViewListener(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                popupWindowInProgress = false;
                currentPopupWindow = null;
            }
        });

        popup.setOnDismissListener(dismissListener);
        popupWindowInProgress = true;
        currentPopupWindow = popup;

        return popup;
    }

    public void showEnableLocationServcesPopup(final Activity context) {
        // Opens at most one location prompt and is skipped while any popup is tracked. The popup
        // is built on the UI thread; its button dismisses it, which clears tracking through the
        // default listener, and then opens the system location settings.
        if (currentPopupWindow == null && ChocoApplication.popupWindowInProgress == false) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final LPPopupWindow geoIsAbsentPopup = showFullScreenPopup(context, R.id.geo_is_absent_popup,
                            R.layout.popup_geo_absent, null);
                    geoIsAbsentPopup.addViewListener(R.id.enable_geo_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            geoIsAbsentPopup.dismiss();
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    geoIsAbsentPopup.setOutsideTouchable(false);
                    geoIsAbsentPopup.show();
                    geoIsAbsentPopup.setInfoTag("geoIsAbsentPopup");
                }
            });
        }
    }
}
