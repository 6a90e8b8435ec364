/*
 * Holds a row of the other_user table, whose annotated fields are read and written by
 * OtherUser$$ActiveAndroidModelFiller and refreshed from server JSON by updateUserData.
 */
package ru.beltabex.data.user;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.data.ChocoResponse;

@Table(id = "_id", name = "other_user")
public class OtherUser extends AbstractUser implements Comparable<OtherUser> {
    /**
     * voted holds one of these strings, and isLike is true only for LIKE_YES, so both "dislike"
     * and "false" count as not liked.
     */
    public static final String LIKE_YES = "like";
    public static final String LIKE_NO = "dislike";
    public static final String LIKE_UNKNOW = "false";

    @Column(name = "usrLike")
    public int usrLike = 0;

    @Column(name = "deleted")
    public int deleted;

    @Column(name = "isBlocked")
    public boolean isBlocked;

    @Column(name = "lastMessageTime")
    public long lastMessageTime = 0;

    @Column(name = "lastMessageType")
    public int lastMessageType;

    public int newmessage = 0;

    @Column(name = "inMessageCount")
    public int inMessageCount = 0;

    @Column(name = "outMessageCount")
    public int outMessageCount = 0;

    @Column(name = "ownLike")
    public String voted = LIKE_UNKNOW;


    @Column(name = "lastMessage")
    public String lastMessage = "";

    @Column(name = "isDeleted")
    public boolean isDeleted;

    @Column(name = "isFavourite")
    public boolean isFavourite;

    @Override
    public synchronized void saveUser() {
        save();
        super.saveUser();
    }

    public ChocoResponse updateUserData(JSONObject jsUser) throws JSONException {
        // The user data may come wrapped in a "user" object
        if (jsUser != null && jsUser.has("user")) {
            JSONObject jsUserInner = jsUser.optJSONObject("user");
            if (jsUserInner != null) {
                jsUser = jsUserInner;
            }
        }

        ChocoResponse response = super.updateUserData(jsUser);

        // Fields change only when the inherited update reports ok. When a key is absent, uid and
        // lastMessage keep their current values, while voted resets to LIKE_UNKNOW and newmessage
        // to 0.
        if (response.ok) {
            uid = jsUser.optLong("user_id", uid);
            deleted = (jsUser.optBoolean("not_active", false) ? 1 : 0);
            voted = jsUser.optString("voted", LIKE_UNKNOW);
            newmessage = jsUser.optInt("new_messages", 0);
            lastMessage = jsUser.optString("last_message", lastMessage);
        }

        return response;
    }

    public int getUserOnlineStatusResId(boolean fromList) {
        return R.drawable.round_online_icon_background;
    }

    /**
     * Reads the int deleted field, not the separate isDeleted column.
     */
    public boolean isDeleted() {
        return deleted == 1;
    }

    public boolean isLike() {
        return LIKE_YES.equals(voted);
    }

    public boolean isFav() {
        return isFavourite;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    /**
     * Sorts ascending by newmessage: 3 against 5 gives -2, so the user with fewer new messages
     * sorts first.
     */
    @Override
    public int compareTo(OtherUser another) {
        return newmessage - another.newmessage;
    }}
