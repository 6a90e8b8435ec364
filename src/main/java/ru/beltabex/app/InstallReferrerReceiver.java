/*
 * Reads the install referrer broadcast and stores user_id and secret in Settings when both are
 * present; any exception is printed and swallowed.
 */
package ru.beltabex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.beltabex.util.Settings;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "TEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");
            // Prefixing the base URL and "?" lets Uri parse the referrer as a query string, e.g.
            // "user_id=5&secret=x" yields "5" for user_id.
            Uri referrerUri = Uri.parse(ChocoApplication.BASE_SERVER_API_URL + "?" + referrer);
            String userId = referrerUri.getQueryParameter("user_id");
            String secret = referrerUri.getQueryParameter("secret");
            if (userId != null && secret != null) {
                Settings.setDeepLinkUserId(userId);
                Settings.setDeepLinkSecret(secret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
