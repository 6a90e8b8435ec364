/*
 * Drives the app through its first-run flow under Robolectric, using native graphics and a fixed
 * 360x640dp xhdpi screen, and writes a PNG of each screen it reaches. run starts ApiServer, then
 * alternates between next, which waits for the activity the app last started and builds it, and
 * save, which pauses and draws the window into a bitmap. Each next must come after the click or
 * section change that starts an activity. The server is stopped in finally even when a step
 * throws.
 */
package ru.beltabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import apiserver.ApiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.caramel.app.R;

/**
 * The start command of the README: runs the server stand-in on the port BASE_SERVER_API_URL
 * names, launches the app and saves a PNG of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    private final File screens = new File("target/screens");

    @Test
    public void run() throws Exception {
        ChocoApplication app = ChocoApplication.getInstance();
        // Set before any activity starts, so the server keys the new user by this id and
        // getUserIdForKey can find that user later.
        ChocoApplication.android_id = "example-device";
        int port = Integer.parseInt(app.getString(R.string.BASE_SERVER_API_URL).replaceAll(".*:(\\d+)/.*", "$1"));
        ApiServer server = new ApiServer(port).start();
        // The result of mkdirs is ignored, so a missing folder shows up only when save opens its
        // file.
        screens.mkdirs();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            save(splash, "1-splash");

            Activity createUser = next(app);
            save(createUser, "2-create-user");
            ((EditText) createUser.findViewById(R.id.name)).setText("Maria");
            ((EditText) createUser.findViewById(R.id.location_search)).setText("Mos");
            ListView locations = (ListView) createUser.findViewById(R.id.locations);
            // Typing "Mos" starts the location search, and the click below needs a row at position
            // 0, so the test waits for the list to fill.
            AppTestBase.waitUntil(() -> locations.getCount() > 0);
            locations.performItemClick(null, 0, 0);
            save(createUser, "3-create-user-filled");
            // Creating the user makes the app start the home activity, which next collects.
            createUser.findViewById(R.id.create).performClick();

            UserHomeActivity home = (UserHomeActivity) next(app);
            // Another user writes to the new one, so the contacts and the chat have something to show.
            server.sendMessage(2, server.getUserIdForKey(ChocoApplication.android_id), "Hi Maria! Coffee tomorrow?");
            // Index i of this array is passed to showSection, so the names must follow the section
            // order of UserHomeActivity.
            String[] sections = {"4-search", "5-meetings", "6-sympathies", "7-contacts"};
            for (int i = 0; i < sections.length; i++) {
                home.showSection(i);
                save(home, sections[i]);
            }
            ListView contacts = (ListView) home.findViewById(R.id.list);
            // The message sent above gives the contacts list a first row, and clicking its
            // container starts the chat activity.
            contacts.getChildAt(0).findViewById(R.id.flinge_container).performClick();
            save(next(app), "8-chat");
            // The profile section opens in its own activity, so it is collected through next as
            // well.
            home.showSection(UserHomeActivity.SECTION_PROFILE);
            save(next(app), "9-profile-photos");
        } finally {
            server.stop();
        }
    }

    /**
     * Waits for the activity the app starts next and brings it up.
     */
    private static Activity next(ChocoApplication app) {
        final Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent it returns, so each call yields the next launch.
        AppTestBase.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(classOf(started[0]), started[0]).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Turns the component's class name back into a Class, so buildActivity can create that
            // activity with the same intent.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save(Activity activity, String name) throws Exception {
        // Let loads and images arrive before drawing.
        long end = System.currentTimeMillis() + 1500;
        // The condition becomes true only after 1.5 seconds, so waitUntil's own loop fills that
        // time.
        AppTestBase.waitUntil(() -> System.currentTimeMillis() > end);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, 720x1280 pixels on the configured
        // 360x640dp xhdpi screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(screens, name + ".png").getAbsolutePath());
    }
}
