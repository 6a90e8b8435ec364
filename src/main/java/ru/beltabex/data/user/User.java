/*
 * Holds the row of the user table, whose annotated fields are persisted through
 * User$$ActiveAndroidModelFiller and refreshed from server JSON by updateUserData. checkIsVip sets
 * the inherited isStar from eliteExpireTime. getPremiumExpireDate formats that time only while
 * isStar is set, so isStar must be set first, for example by calling checkIsVip, or the date stays
 * empty.
 */
package ru.beltabex.data.user;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;

@Table(id = "_id", name = "user")
public class User extends AbstractUser {

    @Column(name = "emailSubscribeFlags")
    public int emailSubscribeFlags;

    @Column(name = "emailNotifyFlags")
    public int emailNotifyFlags;

    @Column(name = "position_in_city")
    public long positionInCity;

    @Column(name = "likedMeCount")
    public int likedMeCount;

    @Column(name = "matchesLikesCount")
    public int matchesLikesCount;

    @Column(name = "newMessagesCount")
    public int newMessagesCount;

    @Column(name = "newMatchesLikesCount")
    public int newMatchesLikesCount;

    @Column(name = "newLikesCount")
    public int newLikesCount;

    @Column(name = "lookPerWeekCount")
    public int lookPerWeekCount;

    @Column(name = "lookPerMonthCount")
    public int lookPerMonthCount;

    @Column(name = "lookPerTodayCount")
    public int lookPerTodayCount;

    @Column(name = "lookTotalCount")
    public int lookTotalCount;

    @Column(name = "iLikeCount")
    public int iLikeCount;

    @Column(name = "pushReceiveStartTime")
    public int pushReceiveStartTime;

    @Column(name = "pushReceiveEndTime")
    public int pushReceiveEndTime;

    @Column(name = "eliteExpireTime")
    public long eliteExpireTime;

    @Column(name = "isLiveUser")
    public boolean isLiveUser;

    @Column(name = "pushNotifyFlags")
    public int pushNotifyFlags;

    @Column(name = "pushSoundFlags")
    public int pushSoundFlags;

    @Column(name = "positionOnSite")
    public long positionOnSite;

    @Column(name = "balance")
    public long balance;

    @Column(name = "isInvisible")
    public boolean isInvisible=false;

    @Column(name = "searchBlockIsChanged")
    public boolean searchBlockIsChanged=false;

    @Column(name = "mainBlockIsChanged")
    public boolean mainBlockIsChanged=false;

    @Column(name = "settingsBlockIsChanged")
    public boolean settingsBlockIsChanged=false;

    public synchronized void saveUser() {
        save();
        super.saveUser();
    }

    /**
     * After unwrapping an optional "user" object, paid_till_ts is parsed whether or not resp is
     * ok. When stringDateToDate returns null, eliteExpireTime keeps its previous value.
     */
    public synchronized ChocoResponse updateUserData(JSONObject jsUser) throws JSONException {
        // The user data may come wrapped in a "user" object
        if (jsUser != null && jsUser.has("user")) {
            JSONObject jsUserInner = jsUser.optJSONObject("user");
            if (jsUserInner != null) {
                jsUser = jsUserInner;
            }
        }

        ChocoResponse resp = super.updateUserData(jsUser);

        String date = jsUser.optString("paid_till_ts", null);
        Date eliteExpire = ChocoApplication.stringDateToDate(date);
        if (eliteExpire != null) eliteExpireTime = eliteExpire.getTime();

        return resp;
    }

    @Override
    public String toString() {
        return "uid: " + uid;
    }

    /**
     * Returns true whatever the user's state.
     */
    public boolean chatWithoutLiveIsAllow() {
        return true;
    }

    /**
     * Each call recomputes and overwrites isStar; an expiry equal to the current timestamp counts
     * as not VIP.
     */
    public boolean checkIsVip() {
        long currentTime = ChocoApplication.getUTCdatetimeAsTimeStamp();
        isStar = eliteExpireTime > currentTime;
        return isStar;
    }

    public String getPremiumExpireDate() {
        String date = "";
        // Any exception while formatting is swallowed, leaving the empty string as the result.
        if (isStar && eliteExpireTime > 0) try {
            Calendar cal = Calendar.getInstance(ChocoApplication.currentLocale);
            // The stored value is multiplied by 1000 before being used as milliseconds, so 1,000
            // becomes 1,000,000 ms.
            cal.setTimeInMillis(eliteExpireTime*1000);
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, ChocoApplication.currentLocale);
            date = df.format(cal.getTime());
        }catch (Exception e){}

        return date;
    }

    /**
     * A position counts only when both coordinates are strictly positive, so zero or a negative
     * value in either one returns false.
     */
    public boolean hasGeoPos(){
        return locationLatitude>0 && locationLongitude>0;
    }

}
