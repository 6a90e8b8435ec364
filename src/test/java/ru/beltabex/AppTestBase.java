/*
 * Base for the Robolectric tests. Before each test it starts an ApiServer, points the
 * application's static API URL and device id at it, and resets the static caches; after each test
 * it stops the server. Subclasses call signIn before anything that needs a session, and waitUntil
 * to let main-looper work and background requests finish.
 */
package ru.beltabex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.UserHomeActivity;

/**
 * Runs the server stand-in on a free port and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * The seeded user that deep links sign in as.
     */
    protected static final long ME = 1;

    protected ApiServer server;

    protected ChocoApplication app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getBaseUrl then reports.
        server = new ApiServer(0).start();
        app = ChocoApplication.getInstance();
        ChocoApplication.BASE_SERVER_API_URL = server.getBaseUrl();
        ChocoApplication.android_id = "test-device";
        // Static fields outlive a single test, so the dictionaries and the meeting and sympathy
        // caches are reset here.
        ChocoApplication.constantDictionary = new org.json.JSONObject();
        ChocoApplication.profileDictionary = new org.json.JSONObject();
        ChocoApplication.meetingsDataMap.clear();
        ChocoApplication.meeteingPageDataMap.clear();
        ChocoApplication.sympathyDataMap.clear();
        ChocoApplication.sympathyPageDataMap.clear();
        // Clearing UserHomeActivity's static instance means code that looks for a running home
        // finds none until a test builds one.
        Field home = UserHomeActivity.class.getDeclaredField("instance");
        home.setAccessible(true);
        home.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs in as the seeded user the way a deep link does.
     */
    protected void signIn() {
        if (!app.getAccountService().loginByDeepLink(String.valueOf(ME), server.getSecret(ME)).ok) {
            fail("sign-in failed");
        }
    }

    /**
     * Runs the main looper (and its clock) until the condition holds, while background tasks go
     * on.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline uses the wall clock, because idleFor advances only the looper's own clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The short real sleep gives background threads time to post their results to the
                // main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs tasks posted by the work that met the condition; waitUntil(() -> true)
        // relies on this to drain the looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
