/*
 * Picks the first screen. A background task runs the application's init and, if the status it
 * returns is below user-authenticated, tries to sign in with the stored deep-link user id and
 * secret. The Boolean result chooses between the home intent and the create-user master intent on
 * the main thread. The splash then finishes itself, so Back does not return to it.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;

/**
 * Launcher: initialises the application off the main thread, then opens home for a stored user (or
 * one a deep link signs in), else the create-user master. Push extras are passed on to home.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a null context, LPAsyncTask shows no progress dialog for this task.
        new LPAsyncTask<Void, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Void... params) {
                ChocoApplication app = ChocoApplication.getInstance();
                // Any status at or above APP_STATUS_USER_AUTH counts as signed in, so the
                // deep-link sign-in is tried only below it.
                if (app.init() >= ChocoApplication.APP_STATUS_USER_AUTH) {
                    return true;
                }
                String userId = Settings.getDeepLinkUserId();
                String secret = Settings.getDeepLinkSecret();
                // Both stored values must be present; if either is null the result is false and
                // the server is not called.
                return userId != null && secret != null && app.getAccountService().loginByDeepLink(userId, secret).ok;
            }

            @Override
            protected void onPostExecute(Boolean signedIn) {
                super.onPostExecute(signedIn);
                Intent intent;
                if (signedIn) {
                    intent = ChocoApplication.getInstance().getUserHomeIntent();
                    // The copied extras carry the push fields to the home screen, which reads them
                    // in readPush.
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }
                } else {
                    intent = ChocoApplication.getInstance().getCreateUserMasterIntent();
                }
                startActivity(intent);
                finish();
            }
        }.executeInThreadPool();
    }
}
