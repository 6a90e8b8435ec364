/*
 * Holds the signed-in user and wraps every API endpoint. Endpoint methods go through request,
 * which builds the URL from the base address, the path and the device key, then hands a GET or
 * form POST to HttpUtil with no retries and no toast. Photo upload builds its own multipart call
 * on the upload client. getUser loads the stored user from the local database on demand. initUser,
 * createUser and loginByDeepLink update that user from server replies; the latter two go through
 * signIn, which replaces the cached user and marks the app as authorised. Dictionary loads and
 * payment confirmation run on pool threads.
 */
package ru.beltabex.backend;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;
import ru.beltabex.util.vending.Purchase;

/**
 * The signed-in user and every call to the API server. Each request carries the device key
 * (android_id), which the server binds to a user when one is created or signed in.
 */
public class AccountService {

    private static final String TAG = AccountService.class.getSimpleName();

    /**
     * One HttpUtil is shared by all calls and is also exposed through getHttpUtil.
     */
    private final HttpUtil httpUtil = new HttpUtil();

    /**
     * Cache for getUser. It stays null until the first successful load or sign-in and is replaced
     * by signIn under the same lock.
     */
    private User user;

    public HttpUtil getHttpUtil() {
        return httpUtil;
    }

    public ChocoResponse httpRequestWrapper(String url, Map<String, String> postParams, boolean showErrorToast) {
        // Always zero retries, with the generic unknown-error text for replies that carry no error
        // of their own.
        return httpUtil.httpRequestWrapper(url, postParams, 0, R.string.err_unknown, null, showErrorToast);
    }

    /**
     * params are name, value pairs: sent as the query of a GET, or as the form of a POST.
     */
    private ChocoResponse request(String path, boolean post, Object... params) {
        // The key goes in the query even for POSTs, so the form holds only the caller's params.
        HttpUrl.Builder url = HttpUrl.parse(ChocoApplication.BASE_SERVER_API_URL + path).newBuilder()
                .addQueryParameter("key", ChocoApplication.android_id);
        // A null form is what makes httpRequestWrapper send a GET.
        Map<String, String> form = post ? new LinkedHashMap<String, String>() : null;
        // Walks name, value pairs, and a trailing odd param is skipped, so 5 params yield 2 pairs.
        // Values pass through String.valueOf, so numbers become their decimal text and null
        // becomes "null".
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (post) {
                form.put(String.valueOf(params[i]), String.valueOf(params[i + 1]));
            } else {
                url.addQueryParameter(String.valueOf(params[i]), String.valueOf(params[i + 1]));
            }
        }
        return httpRequestWrapper(url.build().toString(), form, false);
    }

    /**
     * The stored user, or null when nobody is signed in.
     */
    public synchronized User getUser() {
        // The database is read once; when no row exists, the lookup is repeated on the next call,
        // so a user saved later is still found. initORMData runs once per load, before the user is
        // handed out.
        if (user == null) {
            user = new Select().from(User.class).executeSingle();
            if (user != null) {
                user.initORMData();
            }
        }
        return user;
    }

    /**
     * Loads the stored user and, with fromServer, refreshes it from the server and saves it.
     */
    public ChocoResponse initUser(boolean fromServer) {
        User current = getUser();
        // Without a stored user, or when only the local copy is wanted, returns an empty ok
        // response and makes no network call.
        if (current == null || !fromServer) {
            return new ChocoResponse();
        }
        ChocoResponse response = request("user/get/", false);
        if (response.ok) {
            // A failure to apply or save the reply is only logged, and the caller still gets the
            // server's ok response.
            try {
                current.updateUserData(response.jsResponse);
                current.saveUser();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
        return response;
    }

    /**
     * Creates the user from the Constants.CREATE_USER_* fields and signs in as that user.
     */
    public ChocoResponse createUser(Map<String, String> fields) {
        // Flattens the map into name, value pairs for request, in the map's iteration order.
        Object[] params = new Object[fields.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            params[i++] = field.getKey();
            params[i++] = field.getValue();
        }
        return signIn(request("user/create/", true, params));
    }

    /**
     * Signs in as the user a deep link names.
     */
    public ChocoResponse loginByDeepLink(String userId, String secret) {
        return signIn(request("user/deeplink/", true, "user_id", userId, "secret", secret));
    }

    /**
     * Shares the getUser lock, so the cached user is never swapped while a lazy load is running.
     */
    private synchronized ChocoResponse signIn(ChocoResponse response) {
        if (response.ok) {
            try {
                // A fresh User is built from the reply and saved before it replaces the cache, so
                // a parse or save failure leaves the previous user in place.
                User newUser = new User();
                newUser.updateUserData(response.jsResponse);
                newUser.saveUser();
                user = newUser;
                ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_USER_AUTH);
            } catch (Exception e) {
                Log.e(TAG, "", e);
                // Turns a local failure into errno -1 with the exception text, keeping the raw
                // server body.
                response = new ChocoResponse(-1, e.toString(), response.strServerResponse);
            }
        }
        return response;
    }

    public void getConstantDictionaryAsync() {
        loadDictionaryAsync("dict/const/", false);
    }

    public void getProfileDictionaryAsync() {
        loadDictionaryAsync("dict/profile/", true);
    }

    /**
     * profile decides both the settings slot and the static field that receive the dictionary.
     */
    private void loadDictionaryAsync(final String path, final boolean profile) {
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                ChocoResponse response = request(path, false);
                // On failure jsResponse is an empty object, so this lookup just yields null. A
                // reply without a "data" object leaves the stored dictionary unchanged.
                JSONObject dictionary = response.jsResponse.optJSONObject("data");
                if (response.ok && dictionary != null) {
                    if (profile) {
                        // Kept as text in settings and as a live object in the static field for
                        // immediate use.
                        Settings.putProfileDictionary(dictionary.toString());
                        ChocoApplication.profileDictionary = dictionary;
                    } else {
                        Settings.putConstDictionary(dictionary.toString());
                        ChocoApplication.constantDictionary = dictionary;
                    }
                }
                return null;
            }
        }.executeInThreadPool();
    }

    public ChocoResponse loadLocationByStep(String type, int countryId, int regionId) {
        // Country and region ids narrow the step; the sign-up screen passes 0 for parts not chosen
        // yet.
        return request("location/step/", false, "type", type, "country_id", countryId, "region_id", regionId);
    }

    public ChocoResponse loadLocation(String type, String name) {
        return request("location/", false, "type", type, "name", name);
    }

    public ChocoResponse loadSympathy(int type, int offset, int limit) {
        return request("sympathy/", false, "type", type, "offset", offset, "limit", limit);
    }

    public ChocoResponse loadContacts(int offset, int limit) {
        return request("contacts/", false, "offset", offset, "limit", limit);
    }

    public ChocoResponse deleteContact(long uid) {
        return request("contacts/delete/", true, "uid", uid);
    }

    public ChocoResponse loadMessages(long uid, int offset, int limit) {
        return request("messages/", false, "uid", uid, "offset", offset, "limit", limit);
    }

    public ChocoResponse markAllMessagesAsReaded(long uid) {
        return request("messages/read/", true, "uid", uid);
    }

    public ChocoResponse loadMeetings(int type, int offset, int limit) {
        return request("meetings/", false, "type", type, "offset", offset, "limit", limit);
    }

    public ChocoResponse loadDatingPeople() {
        return request("search/", false);
    }

    public ChocoResponse updateLocation(double latitude, double longitude) {
        // Doubles are sent as Java decimal text, so 55.75 goes as "55.75".
        return request("user/location/", true, "lat", latitude, "lng", longitude);
    }

    /**
     * Uploads a JPEG through the upload client; the reply's "photo" holds the new id and URL.
     */
    public ChocoResponse addPhoto(File file, int type) {
        // Built here rather than through request because the body is multipart; the key still goes
        // in the query.
        HttpUrl url = HttpUrl.parse(ChocoApplication.BASE_SERVER_API_URL + "user/photo/add/").newBuilder()
                .addQueryParameter("key", ChocoApplication.android_id).build();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", String.valueOf(type))
                .addFormDataPart("photo", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // Uses the upload client with zero retries and the photo-specific error text.
        return httpUtil.execute(ChocoApplication.getUploadHttpClient(), request, 0, R.string.err_cant_add_photo, false);
    }

    /**
     * Reports a store purchase to the server in the background; callback, when given, gets the
     * outcome there.
     */
    public void makePaymentConfirmation(final String sku, final String token, final String price, final String currency,
                                        final Purchase purchase, final int paymentType,
                                        final IManagerUsersCallback callback) {
        new LPAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                // A null price or currency is sent as an empty string rather than as "null".
                ChocoResponse response = request("payment/confirm/", true, "sku", sku, "token", token,
                        "payment_type", paymentType, "price", price != null ? price : "",
                        "currency", currency != null ? currency : "");
                Log.v("TEST", "payment confirmation " + purchase.getSku() + ": " + response.errno);
                // Success passes null as the list. Failure passes the whole response, so the error
                // text is available.
                if (callback != null) {
                    if (response.ok) {
                        callback.onFinish(null);
                    } else {
                        callback.onException(response);
                    }
                }
                return null;
            }
        }.executeInThreadPool();
    }
}
