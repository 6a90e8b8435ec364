/*
 * Pages through the account's liked or mutual users, merges each parsed user with its stored
 * database row, saves it and hands the page to the callback. Paging state is offset and hasMore.
 * offset advances by the page size after each request, and hasMore follows the server's has_more
 * flag. An offset of 0 resets hasMore, so setting offset back to 0 restarts paging. loadUsers
 * synchronizes on the instance, so concurrent calls cannot interleave offset updates. nextPage
 * consults isNext and reports onFinish(null) once paging has ended.
 */
package ru.beltabex.manager;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;

public class SympathyManager implements ILoadingManager {

    private static final String TAG = SympathyManager.class.getSimpleName();

    public static final int TYPE_I_LIKED = 0;
    public static final int TYPE_MUTUAL = 1;

    /**
     * This is used both as the requested page size and as the step added to offset.
     */
    private static final int LIMIT_USERS_PER_PAGE = 20;
    private static final int MAX_PAGE = 200;

    public int type;                            // TYPE_I_LIKED or TYPE_MUTUAL

    /**
     * The value is 1 while the server says more pages exist and 0 after the last page or any
     * exception.
     */
    public int hasMore = 1;

    public Integer offset = 0;

    public SympathyManager(int type) {
        this.type = type;
        offset = 0;
    }

    public void loadUsers(IManagerUsersCallback callback) {
        synchronized (this) {
            try {
                // This caps a call at ten requests. Because the loop also breaks as soon as any
                // user is collected, extra requests happen only when a whole page yields no usable
                // users.
                int retries = 10;
                ArrayList<OtherUser> usersArray = new ArrayList<OtherUser>();

                if (offset == 0) {
                    hasMore = 1;
                }

                while (usersArray.size() < LIMIT_USERS_PER_PAGE && hasMore == 1) {
                    final ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadSympathy(type, offset, LIMIT_USERS_PER_PAGE);

                    // A failed request returns before offset changes, so the next call asks for
                    // the same page again.
                    if (!response.ok) {
                        if (callback != null) {
                            callback.onException(new ChocoResponse(-1,
                                    ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                        }

                        return;
                    }

                    JSONArray jsArrayOtherUsers = response.jsResponse.optJSONArray("users");

                    // A missing has_more counts as false and ends paging.
                    hasMore = response.jsResponse.optBoolean("has_more", false) ? 1 : 0;

                    // A missing "users" array makes this throw, and the catch then reports the
                    // error and ends paging.
                    final int count = jsArrayOtherUsers.length();
                    for (int i = 0; i < count; i++) {
                        OtherUser otheruser = new OtherUser();

                        ChocoResponse modelResponse = otheruser.updateUserData(jsArrayOtherUsers.getJSONObject(i));

                        if (modelResponse.ok) {
                            // The stored row is looked up by uid. If it exists, it is refreshed
                            // from the same JSON and saved in place of the new object, so no
                            // duplicate row is created.
                            final OtherUser bd_user = new Select().from(OtherUser.class).where("uid = ?", otheruser.uid).executeSingle();

                            if (bd_user != null) {
                                bd_user.initORMData();
                                bd_user.updateUserData(jsArrayOtherUsers.getJSONObject(i));
                                otheruser = bd_user;
                            }

                            otheruser.saveUser();
                            usersArray.add(otheruser);
                        } else {
                            Log.e(TAG, "Sympathy parse user error: "+ modelResponse.strErr);
                        }
                    }

                    // offset moves by 20 whether or not every user parsed, giving 0, 20, 40 across
                    // successive requests.
                    offset += LIMIT_USERS_PER_PAGE;

                    retries--;
                    if (retries == 0 || usersArray.size() > 0)
                        break;
                }

                Log.v("TEST", "usersArray FINAL:" + usersArray.size() + " hasMore:" + hasMore);

                if (callback != null) {
                    callback.onFinish(usersArray);
                }

            } catch (Exception e) {
                if (callback != null) {
                    callback.onException(new ChocoResponse(-1,
                            ChocoApplication.getInstance().getString(R.string.err_internet_failed), null));
                }
                e.printStackTrace();

                // After an exception paging stays stopped until offset is reset to 0.
                hasMore = 0;
            }

        }
    }

    @Override
    public boolean isNext() {
        return hasMore == 1;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            loadUsers(callback);
        }
    }
}
