/*
 * Checks where SplashActivity sends the user in three cases: no account, an install referrer
 * carrying a user id and secret, and a user who is already signed in. launchSplash starts the
 * splash with an optional intent and returns the first activity the app starts after it. Each test
 * checks that activity's class and the application status.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.GCMIntentService;
import ru.beltabex.app.InstallReferrerReceiver;
import ru.beltabex.ui.CreateUserMasterStep1;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;

public class StartTest extends AppTestBase {

    private Intent launchSplash(Intent intent) {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes what it returns, so this yields the activity launched
        // after the splash.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void withoutUserOpensCreateUserMaster() {
        Intent next = launchSplash(null);
        assertEquals(CreateUserMasterStep1.class.getName(), next.getComponent().getClassName());
        assertEquals(ChocoApplication.APP_STATUS_CREATE_USER_MASTER, app.getApplicationStatus());
    }

    @Test
    public void deepLinkSignsInAndOpensHomeWithPushExtras() {
        // The referrer is delivered before the splash starts, so the splash can sign in as the
        // user named by user_id with the server's secret for ME.
        new InstallReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "user_id=1&secret=" + server.getSecret(ME)));

        Intent next = launchSplash(new Intent(app, SplashActivity.class)
                .putExtra(GCMIntentService.PARAM_NOTIFICATION, true).putExtra(GCMIntentService.PARAM_SENDER, "2"));

        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
        // The push sender extra given to the splash must be passed on to the home intent
        // unchanged.
        assertEquals("2", next.getStringExtra(GCMIntentService.PARAM_SENDER));
        assertEquals(Long.valueOf(ME), server.getUserIdForKey(ChocoApplication.android_id));
        assertEquals(ME, app.getAccountService().getUser().uid);
        assertEquals(ChocoApplication.APP_STATUS_USER_AUTH, app.getApplicationStatus());
    }

    @Test
    public void storedUserOpensHome() {
        signIn();
        Intent next = launchSplash(null);
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());

        // Pausing and resuming after the status is set to banned, then letting pending work run,
        // must leave the status banned rather than reset it.
        app.setApplicationStatus(ChocoApplication.APP_STATUS_USER_IS_BANNED);
        app.setResumed(false);
        app.setResumed(true);
        waitUntil(() -> true);
        assertEquals(ChocoApplication.APP_STATUS_USER_IS_BANNED, app.getApplicationStatus());
    }
}
