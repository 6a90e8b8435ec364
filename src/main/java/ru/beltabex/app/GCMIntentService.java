/*
 * Turns incoming Firebase data messages into status-bar notifications, and the message type
 * decides whether anything is shown at all. The showNotification runnable builds the notification
 * from the message data. With an avatar URL, Glide loads it on the main thread, crops it to a
 * circle, stamps the app icon on it and then runs the runnable; a failed load runs it without an
 * avatar, and with no URL it runs at once on the calling thread. Tapping the notification opens
 * AfterPushLauncher with the sender, message, pid and type as extras.
 */
package ru.beltabex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import ru.beltabex.backend.image.ImageLoaderHelper;

public class GCMIntentService extends FirebaseMessagingService {
	public static final String PARAM_NOTIFICATION = "isStartedFromNotification";
	public static final String PARAM_TIMESTAMP = "messagetimestamp";
	public static final String PARAM_SENDER = "sender";
	public static final String PARAM_MESSAGE = "msg";
	public static final String PARAM_AVATAR = "ava_url";
	public static final String PARAM_PID = "pid";
	public static final String PARAM_TYPE = "type";
    public static final String PARAM_SOUND = "sound";

    public static final String TAG = "TEST";

	@Override
	public void onMessageReceived(final RemoteMessage message) {
		message.getFrom();
		Map<String, String> extras = message.getData();

		int type = 0;
		String avatar = null;
		if (extras != null) {

			Log.i(TAG, "GCMIntentService intent extras " + extras);
			// A missing type key counts as 0.
			type = extras.get("type") != null ? Integer.parseInt(extras.get("type")) : 0;
			avatar = extras.get(PARAM_AVATAR);
		}

		if (type != ChocoApplication.PUSH_TYPE_NONE) {

			// This message's avatar, so an earlier message's avatar is never shown. When an avatar
			// URL is given, the notification is built only from the Glide callbacks, on the main
			// thread, after the avatar has been set or the load has failed.
			final Bitmap[] avatarBitmap = new Bitmap[1];
			final Runnable showNotification = new Runnable() {
				@Override
				public void run() {
					String sender = null;
					String msg = null;
					Boolean sound = false;
					String pid = null;
					int type = 0;
					if (extras != null) {
						sender = extras.get(PARAM_SENDER);
						msg = extras.get(PARAM_MESSAGE);
						// Sound is requested only by the exact value "1"; any other value, or
						// none, is silent.
						sound = "1".equals(extras.get(PARAM_SOUND));
						type = extras.get(PARAM_TYPE) != null ? Integer.parseInt(extras.get(PARAM_TYPE)) : 0;
						pid = extras.get(PARAM_PID);
					}
					NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GCMIntentService.this)
							.setAutoCancel(true)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(getString(R.string.app_name))
							.setContentText(msg == null || msg.trim().length() == 0 ? "n/a" : msg);
					Log.v(TAG, "avatarBitmap:"+avatarBitmap[0]);
					if (avatarBitmap[0] != null) {

						mBuilder.setLargeIcon(avatarBitmap[0]);


					}

                    if(sound) {
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int defaults = Notification.DEFAULT_LIGHTS;
                        // Vibrate mode adds vibration, normal mode adds vibration and sound, and
                        // silent mode keeps lights only.
                        switch (am.getRingerMode()) {
                            case AudioManager.RINGER_MODE_VIBRATE:
                                defaults |= NotificationCompat.DEFAULT_VIBRATE;
                                break;
                            case AudioManager.RINGER_MODE_NORMAL:
                                defaults |= NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND;
                                break;
                        }

                        mBuilder.setDefaults(defaults);
                    } else {
                        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    }


					// The extras use the same keys AfterPushLauncher reads, such as sender, msg
					// and type.
					Intent intentRun = new Intent(GCMIntentService.this, AfterPushLauncher.class);
					intentRun.putExtra(PARAM_NOTIFICATION, true)
							.putExtra(PARAM_TIMESTAMP, System.currentTimeMillis())
							.putExtra(PARAM_TYPE, type)
							.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					if (sender != null) {
						intentRun.putExtra(PARAM_SENDER, sender);
						Log.i(TAG, "sender " + sender);
					}
					if (msg != null) {
						intentRun.putExtra(PARAM_MESSAGE, msg);
						Log.i(TAG, "msg " + msg);
					}
					if (pid != null) {
						intentRun.putExtra(PARAM_PID, pid);
						Log.i(TAG, "pid " + pid);
					}

					TaskStackBuilder stackBuilder = TaskStackBuilder.create(GCMIntentService.this);
					stackBuilder.addNextIntent(intentRun);
					// A random request code keeps each notification's PendingIntent separate; with
					// an equal code and intent Android returns the existing one, whose extras
					// belong to the earlier message.
					PendingIntent intentPending = PendingIntent.getActivity(GCMIntentService.this, new Random().nextInt(), intentRun, 0);
					mBuilder.setContentIntent(intentPending);
					Notification lpNotification = mBuilder.build();
                    // Sound notifications play on the music stream.
                    if(sound) lpNotification.audioStreamType = AudioManager.STREAM_MUSIC;
					//If we have an avatar - we're building the notification using default builder
					// then explicitly hiding the right icon
					if (avatarBitmap[0] != null) {
						mBuilder.setLargeIcon(avatarBitmap[0]);
						// The platform's right_icon view id is looked up by name and is 0 when the
						// platform has none; hiding it in each RemoteViews removes the small-icon
						// overlay, since the avatar already carries the app badge.
						int smallIconViewId = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
						if (smallIconViewId != 0) {
							// NoSuchFieldError is caught for platforms whose Notification class
							// lacks one of these view fields, such as headsUpContentView.
							try {
								if (lpNotification.contentView != null)
									lpNotification.contentView.setViewVisibility(smallIconViewId, View.INVISIBLE);

								if (lpNotification.headsUpContentView != null)
									lpNotification.headsUpContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);

								if (lpNotification.bigContentView != null)
									lpNotification.bigContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
							} catch (NoSuchFieldError ignored) {
							}
						}
					}

					// With a sender, the tag is the sender and the id is the type, so a new
					// message of that type from that sender replaces the old notification, e.g.
					// tag "42" and id 3. Without a sender, the tag is "other_type_" plus the type
					// and the id is random, so such notifications pile up.
					nManager.notify(sender != null ? sender : "other_type_" + type,
                            sender != null ? type : new Random().nextInt(), lpNotification);
				}
			};

			if (avatar != null) {
				final String avatarURL = avatar;

				// Glide's into() has to be called on the main thread, and onMessageReceived is not
				// called on it, so the load is posted there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {

						Glide.with(getBaseContext())
								.load(avatarURL)
								.asBitmap()
								.listener(new RequestListener<String, Bitmap>() {

									@Override
									public boolean onException(Exception e, String model,
															   Target<Bitmap> target, boolean isFirstResource) {
										// Returning true marks the failure as handled, so the
										// target below gets no failure callback and the
										// notification is shown without an avatar.
										showNotification.run();
										return true;
									}

									@Override
									public boolean onResourceReady(Bitmap resource, String model,
																   Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
										// Returning false passes the bitmap on to the target's
										// onResourceReady.
										return false;
									}
								})
								.into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
									@Override
									public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
										Log.v(TAG, "avatarBitmap width:" + bitmap.getWidth());

										final int notificationWidth = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
										// The badge is a third of the large icon's width, and its
										// ring padding is a thirtieth, or 4 px when that rounds to
										// 0; e.g. a width of 192 gives side 64 and padding 6.
										final int side = notificationWidth / 3;
										final int padding = notificationWidth / 30 > 0 ? notificationWidth / 30 : 4;

										// Circle-crops the avatar to the platform's large icon
										// size, drawing from Glide's bitmap pool.
										avatarBitmap[0] = ImageLoaderHelper.getInstance().makeCircleBitmap(bitmap, 0, null, notificationWidth, getResources()
												.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), null, Glide.get(ChocoApplication.getInstance()).getBitmapPool());

										Bitmap smallAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
										smallAvatar = ImageLoaderHelper.getInstance().makeCircleBitmap(smallAvatar, padding, Color.WHITE, side, side, null, Glide.get(ChocoApplication.getInstance()).getBitmapPool());
										// app icon badge in the bottom right corner of the avatar
										Canvas c = new Canvas(avatarBitmap[0]);
										// Both offsets use the width, which lands on the bottom
										// edge when the large icon is square.
										c.drawBitmap(smallAvatar, notificationWidth - side, notificationWidth - side, null);

										// Called only after the avatar is assigned and badged.
										showNotification.run();

									}
								});
					}
				});
			} else {

				showNotification.run();
			}
		}
	}
}
