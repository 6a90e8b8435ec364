/*
 * Handles the tap on a push notification and then finishes. If the app is initialized, a
 * UserHomeActivity instance exists and the status is at least user-authenticated, the push type
 * and sender are written into that activity and no screen is opened. Otherwise SplashActivity is
 * started with the sender, message and type as extras.
 */
package ru.beltabex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;

public class AfterPushLauncher extends Activity {
	
	public static Object statWriteLock = new Object();
	private static final String TAG = AfterPushLauncher.class.getSimpleName();


    private SharedPreferences push_stat;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// msg starts as "" but getString returns null for a missing key, so the extra may still be
		// skipped below.
		String sender = null;
		String msg = "";
        int type = 0;
        Bundle extras = getIntent().getExtras();

		if (extras != null) {
			Log.i(TAG, "AfterPushLauncher intent extras " + extras);
			sender = extras.getString("sender");
			msg = extras.getString("msg");

            type = extras.getInt("type", 0);
			extras.getString("pid");

		}

        if (ChocoApplication.getInstance()!=null && ChocoApplication.isInitialized()
				&& UserHomeActivity.getInstance() != null && ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH) {
			UserHomeActivity.getInstance().isStartedFromNotification = true;
			UserHomeActivity.getInstance().pushType = type;
            // A sender that is null or not numeric counts as no sender.
            try {
                UserHomeActivity.getInstance().sender =  (extras!=null && extras.containsKey("sender")) ? Long.parseLong(extras.getString("sender")) : 0;
            } catch (NumberFormatException e) {
                UserHomeActivity.getInstance().sender = 0;
            }

			finish();
			return;
		}


		/** App is not running */

		Intent intentRun = new Intent(this, SplashActivity.class);
		// SINGLE_TOP lets a SplashActivity already on top take the intent through onNewIntent
		// instead of stacking a second one.
		intentRun.putExtra(GCMIntentService.PARAM_NOTIFICATION, true)
				.putExtra(GCMIntentService.PARAM_TIMESTAMP, System.currentTimeMillis())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A missing sender or message is left out of the extras; type defaults to 0.
		if (sender !=null) {intentRun.putExtra(GCMIntentService.PARAM_SENDER, sender); Log.i(TAG, "sender " + sender);}
		if (msg != null) {intentRun.putExtra(GCMIntentService.PARAM_MESSAGE, msg); Log.i(TAG, "msg " + msg);}
        intentRun.putExtra(GCMIntentService.PARAM_TYPE, type);

		startActivity(intentRun);
		finish();
	}

}
