/*
 * Fetches one batch of dating candidates from the account service, merges each with any locally
 * stored user of the same uid, saves them and hands the list to the callback. nextPage calls
 * searchUsers while isNext allows it. hasMore drops to 0 once a response yields no usable user.
 */
package ru.beltabex.manager.search;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.IManagerUsersCallback;

public class SearchManager implements ILoadingManager {

    private static final String TAG = SearchManager.class.getSimpleName();

    public static final int MAX_PAGE = 2000;    

    /**
     * Reset to 1 by each successful response and set to 0 when that response gives no parsed
     * users; a failed request leaves it unchanged.
     */
    private int hasMore = 1;
    
    /**
     * Checked against MAX_PAGE in isNext; it changes only through the constructor or setPage.
     */
    public Integer page = 0;

    public boolean isSearchSettingsUpdated = false;
    
    private int campaign = 0;

    public SearchManager(User owner) {
        page = 0;        
    }

    public void searchUsers(IManagerUsersCallback callback, String... params) {
        String mResponse = null;
        System.gc();
        synchronized (page) {
            try {                
                // The request takes no paging arguments, so each call issues the same request.
                ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadDatingPeople();
                if(!response.ok) {
                    if (callback != null) {
                        callback.onException(new ChocoResponse(-1, ChocoApplication.getInstance().getString(R.string.err_internet_failed), mResponse));
                    }
                }else {
                    this.hasMore = 1;
                    JSONArray jsArrayUsers = response.jsResponse.getJSONArray("data");
                    int length = jsArrayUsers.length();
                    ArrayList<OtherUser> usersArray = new ArrayList<OtherUser>();
                    for (int i = 0; i < length; i++) {
                        // getJSONObject throws on a non-object entry, which sends the whole call
                        // to the exception path and delivers no list.
                        JSONObject jsUser = jsArrayUsers.getJSONObject(i);
                        OtherUser otherUser = new OtherUser();
                        response = otherUser.updateUserData(jsUser);
                        if (!response.ok) {
                            Log.e(TAG, "SearchManager parse user error: " + response.strErr);
                            continue;
                        }

                        // An existing row is refreshed from the new JSON and replaces the parsed
                        // copy, so the list holds the stored instances; a new user is saved before
                        // it is added.
                        OtherUser bd_user = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
                        if(bd_user != null) {
                            bd_user.initORMData();                            
                            bd_user.updateUserData(jsUser);
                            otherUser = bd_user;
                        }else {
                            otherUser.saveUser();
                        }

                        usersArray.add(otherUser);
                        otherUser.saveUser();
                    }
                    // Users that failed to parse do not count, so a response made only of bad
                    // entries also ends paging.
                    if(usersArray.size() == 0) {
                        hasMore = 0;
                    }
                    if (callback != null) {
                        callback.onFinish(usersArray);
                    }           
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onException(new ChocoResponse(-1, ChocoApplication.getInstance().getString(R.string.err_internet_failed), mResponse));
                }
                Log.e(TAG, "", e);
            }
        }
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        // The callback gets null when paging has ended.
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            searchUsers(callback);
        }
    }

    @Override
    public boolean isNext() {
        return hasMore == 1 && page < MAX_PAGE;
    }
    
    public void setPage(Integer page) {
        this.page = page;        
    }
    
    public void setCampaign(int campaign) {
        this.campaign = campaign;
    }
    
}
