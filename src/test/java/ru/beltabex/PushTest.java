/*
 * Feeds RemoteMessages to GCMIntentService and reads the posted notifications through the
 * Robolectric notification manager shadow. The remaining tests check how AfterPushLauncher routes
 * a tapped push either to a new SplashActivity or to a running UserHomeActivity.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.beltabex.app.AfterPushLauncher;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.GCMIntentService;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;

public class PushTest extends AppTestBase {

    /**
     * Arguments alternate key and value, so message("type", "1") sets data type to 1.
     */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x@gcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aPushPostsOneNotificationPerSenderAndTypeThatOpensAfterPushLauncher() {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();

        // Notifications use the sender as tag and the type as id. The second push therefore
        // replaces the first, and the push without a type adds nothing.
        service.onMessageReceived(message("type", "1", "msg", "Hi there", "sender", "2"));
        service.onMessageReceived(message("type", "1", "msg", "Are you here?", "sender", "2"));
        service.onMessageReceived(message("msg", "no type"));

        assertEquals(1, notifications().size());
        Notification notification = notifications().getNotification("2", 1);
        assertEquals("Are you here?", shadowOf(notification).getContentText());
        assertNull(notification.getLargeIcon());
        // The intent saved behind contentIntent targets AfterPushLauncher and carries the sender
        // and type through.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AfterPushLauncher.class.getName(), tap.getComponent().getClassName());
        assertEquals("2", tap.getStringExtra(GCMIntentService.PARAM_SENDER));
        assertEquals(1, tap.getIntExtra(GCMIntentService.PARAM_TYPE, 0));
    }

    @Test
    public void anAvatarBecomesTheLargeIcon() {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();

        // The avatar URL points at a photo on the ApiServer; the notification appears only after
        // it is fetched, hence the wait.
        service.onMessageReceived(message("type", "2", "sender", "3", GCMIntentService.PARAM_AVATAR,
                server.getBaseUrl() + "photo/103/150sq.jpg"));

        waitUntil(() -> notifications().size() == 1);
        Bitmap avatar = ((BitmapDrawable) notifications().getNotification("3", 2).getLargeIcon().loadDrawable(app)).getBitmap();
        // The icon is transparent at the corner and opaque at the centre, so the avatar is not
        // shown as a plain rectangle.
        assertEquals(0, Color.alpha(avatar.getPixel(0, 0)));
        assertEquals(255, Color.alpha(avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2)));

        // Without an avatar the notification has no large icon, and it is posted without waiting.
        service.onMessageReceived(message("type", "2", "sender", "4"));
        assertNull(notifications().getNotification("4", 2).getLargeIcon());
    }

    @Test
    public void afterPushLauncherStartsSplashWhenTheAppIsNotRunning() {
        // AppTestBase cleared the home instance, so the launcher starts SplashActivity with the
        // push extras and the notification flag, then finishes.
        Activity launcher = Robolectric.buildActivity(AfterPushLauncher.class, new Intent(app, AfterPushLauncher.class)
                .putExtra(GCMIntentService.PARAM_SENDER, "2").putExtra(GCMIntentService.PARAM_TYPE, 1)).setup().get();

        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("2", splash.getStringExtra(GCMIntentService.PARAM_SENDER));
        assertTrue(splash.getBooleanExtra(GCMIntentService.PARAM_NOTIFICATION, false));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void afterPushLauncherHandsThePushToTheRunningHome() {
        signIn();
        // init and a built UserHomeActivity give the launcher a running home to hand the push to,
        // rather than starting a new screen.
        app.init();
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();

        Robolectric.buildActivity(AfterPushLauncher.class, new Intent(app, AfterPushLauncher.class)
                .putExtra(GCMIntentService.PARAM_SENDER, "3").putExtra(GCMIntentService.PARAM_TYPE, ChocoApplication.PUSH_TYPE_LIKES)).setup();

        assertTrue(home.isStartedFromNotification);
        assertEquals(ChocoApplication.PUSH_TYPE_LIKES, home.pushType);
        assertEquals(3, home.sender);

        // A sender that is not a number ends up as 0 on the home.
        Robolectric.buildActivity(AfterPushLauncher.class, new Intent(app, AfterPushLauncher.class)
                .putExtra(GCMIntentService.PARAM_SENDER, "Ivan").putExtra(GCMIntentService.PARAM_TYPE, ChocoApplication.PUSH_TYPE_LIKES)).setup();
        assertEquals(0, home.sender);
    }
}
