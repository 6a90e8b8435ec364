/*
 * Exercises the application object and its account service against the ApiServer: dictionary
 * loading, location reports, date formatting, billing, photo upload, request failure and long
 * polling. Each test calls app code directly. It then reads server-side records such as
 * locationUpdates, payments or the user JSON to check what was sent, and uses waitUntil wherever
 * the work finishes off the main thread.
 */
package ru.beltabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.LongPollingClientService;
import ru.beltabex.backend.LongPollingObservable;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.GeoLocationService;
import ru.beltabex.util.Settings;
import ru.beltabex.util.vending.IabHelper;
import ru.beltabex.util.vending.Purchase;
import ru.beltabex.util.vending.SkuDetails;

public class BackendTest extends AppTestBase {

    @Test
    public void initWithoutUserLoadsAndStoresTheDictionaries() {
        // With no user signed in, init reports that the create-user flow is needed and loads the
        // dictionaries in the background.
        assertEquals(ChocoApplication.APP_STATUS_CREATE_USER_MASTER, app.init());
        waitUntil(() -> ChocoApplication.profileDictionary.has("car") && ChocoApplication.constantDictionary.has("photo_min_side"));

        // The car options have IDs 1 and 3, and the name for 3 depends on the sex passed. ID 0
        // yields an empty string, and an unknown key yields an empty array.
        assertArrayEquals(new int[]{1, 3}, app.getProfileDictionaryOptionsIDs("car"));
        assertEquals("has a car (she)", app.getProfileDictionaryOptionNameByID("car", 3, "F", true));
        assertEquals("has a car", app.getProfileDictionaryOptionNameByID("car", 3, "M", true));
        assertEquals("", app.getProfileDictionaryOptionNameByID("car", 0, null, true));
        assertEquals(0, app.getProfileDictionaryOptionsIDs("missing").length);
        // The profile dictionary is also persisted through Settings.
        assertTrue(Settings.getProfileDictionary().contains("place_for_meet"));
    }

    @Test
    public void aLocationFixIsSavedSentAndHandedToListeners() throws Exception {
        signIn();
        final List<Location> heard = new ArrayList<Location>();
        ru.beltabex.util.GeoLocationService.addLocationUpdateListener(new ru.beltabex.backend.listener.OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                heard.add(location);
            }

            @Override
            public void onLocationStateChanged(boolean isEnabled) {
            }
        });
        Location fix = new Location("gps");
        fix.setLatitude(59.93);
        fix.setLongitude(30.33);

        // One location reaches three places: the server user's lat, the stored last location and
        // the registered listener.
        app.getGeoLocation().onLocationChanged(fix);
        waitUntil(() -> !server.locationUpdates.isEmpty());

        assertEquals(59.93, server.getUser(ME).getDouble("lat"), 1e-9);
        assertEquals(59.93, Settings.getLastLocation().getLatitude(), 1e-4);
        assertEquals(1, heard.size());

        // With the send permission off, the listener still hears the location. Waiting for the
        // second callback first is what makes the server count of 1 meaningful.
        Settings.setSendUserLocationPermissionIsEnabled(false);
        app.getGeoLocation().onLocationChanged(fix);
        waitUntil(() -> heard.size() == 2);
        assertEquals(1, server.locationUpdates.size());

        // Play services are not here, so the updates wait for a connection, retrying each second.
        app.getGeoLocation().startLocationUpdates();
        // Four one-second steps of the looper clock, each after a real 100 ms pause, give the
        // connection retry four chances to run.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The test expects exactly one live thread bound to this service after the retries.
        waitUntil(() -> threadsOf(app.getGeoLocation()) == 1);
    }

    /**
     * Counts live threads whose class is nested in GeoLocationService and whose this$0 field, the
     * reference to the enclosing instance, points at the given service.
     */
    private static int threadsOf(GeoLocationService geo) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == GeoLocationService.class) {
                try {
                    Field service = thread.getClass().getDeclaredField("this$0");
                    service.setAccessible(true);
                    count += service.get(thread) == geo ? 1 : 0;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return count;
    }

    @Test
    public void aTimestampIsShownInTheDeviceTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is process-wide, so the finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // 2023-11-14 22:13:20 UTC
            String shown = app.getLocalizedDateCurrentTimeZone(1700000000L);
            // The expected text is the instant shifted three hours ahead, which carries it past
            // midnight into the next day.
            assertTrue(shown, shown.startsWith("November 15, 2023 1:13"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void billingIsUnpaidUntilATestAddsAPurchase() throws Exception {
        signIn();
        // Forcing Play services on lets setupGoogleVending run. The finally block resets this flag
        // and the other vending statics, so later tests start unpaid.
        ChocoApplication.isGooglePlayServicesAvailable = true;
        try {
            app.setupGoogleVending();
            waitUntil(() -> ChocoApplication.isSKUDetailsReady);
            assertTrue(ChocoApplication.isGoogleVendingReady);
            assertNull(app.googleInventory.getPurchase(ChocoApplication.GOOGLE_SKU_LIST[0]));

            String sku = ChocoApplication.GOOGLE_SKU_LIST[0];
            // IabHelper.STORE is filled directly. getPurchases then reports the purchase: the
            // server records its SKU and token, and SKUList gains the price text.
            IabHelper.STORE.addSkuDetails(new SkuDetails("inapp", sku, "99 RUB"));
            IabHelper.STORE.addPurchase(new Purchase(sku, "token-1"));
            app.getPurchases();
            waitUntil(() -> !server.payments.isEmpty());

            JSONObject payment = server.payments.get(0);
            assertEquals(sku, payment.getString("sku"));
            assertEquals("token-1", payment.getString("token"));
            assertEquals("99 RUB", app.SKUList.get(sku));
        } finally {
            ChocoApplication.isGooglePlayServicesAvailable = false;
            ChocoApplication.mHelper = null;
            ChocoApplication.isGoogleVendingReady = false;
            ChocoApplication.isSKUDetailsReady = false;
        }
    }

    /**
     * Writes a solid-colour JPEG of the given size into the cache dir, named after its size.
     */
    private File jpeg(int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), width + "x" + height + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void addPhotoStoresTheImageOrRefusesBadOnes() throws Exception {
        signIn();
        File image = jpeg(400, 300);

        ChocoResponse added = app.getAccountService().addPhoto(image, 0);
        assertTrue(added.strServerResponse, added.ok);
        long photoId = added.jsResponse.getJSONObject("photo").getLong("id");
        assertEquals(image.length(), server.getPhotoFile(photoId).length);
        // The returned URL holds @ where a size goes; putting 300sq there fetches a served copy
        // whose length equals the upload's.
        String url = added.jsResponse.getJSONObject("photo").getString("url").replace("@", "300sq");
        okhttp3.Response served = ChocoApplication.getHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute();
        assertEquals(image.length(), served.body().bytes().length);

        // A 400 by 100 image is refused with errno 21.
        assertEquals(21, app.getAccountService().addPhoto(jpeg(400, 100), 0).errno);

        File notImage = new File(app.getCacheDir(), "text.jpg");
        // Text bytes under a .jpg name are refused with errno 8 and the message Bad image.
        java.nio.file.Files.write(notImage.toPath(), "not an image".getBytes());
        ChocoResponse refused = app.getAccountService().addPhoto(notImage, 0);
        assertEquals(8, refused.errno);
        assertEquals("Bad image", refused.strErr);
    }

    @Test
    public void aFailedRequestGivesTheConnectionError() {
        // With the server stopped, the request fails with errno -1 but jsResponse is still
        // non-null, so callers can read it without a null check.
        server.stop();
        ChocoResponse response = app.getAccountService().loadDatingPeople();
        assertFalse(response.ok);
        assertEquals(-1, response.errno);
        assertNotNull(response.jsResponse);
    }

    @Test
    public void longPollingBroadcastsEventsToObservers() {
        signIn();
        final List<Object> received = new ArrayList<Object>();
        Observer observer = (o, data) -> received.add(data);
        app.getLongPollingObservable().addObserver(observer);
        // The app is marked resumed before the polling service starts.
        app.setResumed(true);
        waitUntil(() -> app.isResumed());

        // create and startCommand run the service as the system would; destroy in the finally
        // block stops its polling.
        ServiceController<LongPollingClientService> service = Robolectric.buildService(LongPollingClientService.class).create().startCommand(0, 1);
        try {
            // A like from user 2 to ME must come back as an event. Only the last received value is
            // checked for VALUE_NEW_SYMPATHY, since other events may arrive first.
            server.like(2, ME);
            waitUntil(() -> !received.isEmpty() && String.valueOf(received.get(received.size() - 1)).contains(LongPollingObservable.VALUE_NEW_SYMPATHY));
        } finally {
            service.destroy();
            app.getLongPollingObservable().deleteObserver(observer);
        }
    }
}
