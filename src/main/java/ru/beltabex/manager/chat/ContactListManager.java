/*
 * Pages through the contact list ten contacts per request, saves each contact as an OtherUser
 * merged with any stored copy, and passes the page to the callback. offset counts the contacts
 * received so far, and hasMore stays 1 only while full pages arrive. Through isNext, nextPage
 * stops after a short page, an error or the contact cap. Every outcome reaches the callback, which
 * is called without null checks.
 */
package ru.beltabex.manager.chat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.IManagerUsersCallback;

public class ContactListManager implements ILoadingManager {

    private static final String TAG = ContactListManager.class.getSimpleName();

    private static final int LIMIT_CONTACTS_PER_PAGE = 10;

    /**
     * isNext compares offset with this using <=, so with full pages a request still goes out at
     * offset 300 and the total can reach 310.
     */
    private static final int MAX_CONTACTS = 300;

    private int hasMore = 1;

    public int offset;

    public void loadUsers(IManagerUsersCallback callback) {
        try {
            ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadContacts(offset, LIMIT_CONTACTS_PER_PAGE);
            // This is read before response.ok is checked; the null check below treats a missing
            // array like a failed response.
            JSONArray jsArrayOtherUsers = response.jsResponse.optJSONArray("data");

            Log.v("TEST", "contacts:" + response.jsResponse);

            // nextPage then stops calling loadUsers, because hasMore returns to 1 only when a
            // direct loadUsers call receives a full page.
            if (!response.ok || jsArrayOtherUsers == null) {
                hasMore = 0;
                callback.onException(new ChocoResponse(response.errno, response.strErr, response.strServerResponse));
                return;
            }

            List<OtherUser> users = new ArrayList<OtherUser>();

            final int count = jsArrayOtherUsers.length();
            for (int i = 0; i < count; i++) {
                OtherUser otheruser = new OtherUser();
                otheruser.updateUserData(jsArrayOtherUsers.getJSONObject(i));

                // reuse the stored copy of this user if there is one
                final OtherUser bd_user = new Select().from(OtherUser.class).where("uid = ?", otheruser.uid).executeSingle();
                if (bd_user != null) {
                    bd_user.initORMData();
                    otheruser = bd_user;
                    otheruser.updateUserData(jsArrayOtherUsers.getJSONObject(i));
                }

                otheruser.saveUser();

                users.add(otheruser);
            }

            // A page of 7 sets hasMore to 0 and moves offset from 20 to 27. A page of exactly 10
            // keeps paging even if it was the last one.
            hasMore = users.size() < LIMIT_CONTACTS_PER_PAGE ? 0 : 1;
            offset += users.size();

            callback.onFinish(users);

        } catch (Exception e) {
            Log.e(TAG, "", e);

            hasMore = 0;
            // This path reports a fixed string resource, while the server-error path forwards the
            // server's own errno and message.
            callback.onException(new ChocoResponse(-1,
                    ChocoApplication.getInstance().getString(R.string.str_messages_no), null));
        }
    }

    @Override
    public boolean isNext() {
        return hasMore == 1 && offset <= MAX_CONTACTS;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (!isNext())
            callback.onFinish(null);
        else
            loadUsers(callback);
    }
}
