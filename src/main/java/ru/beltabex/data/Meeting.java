/*
 * Data holder for one meeting, filled from the server's JSON by initMeeting.
 */
package ru.beltabex.data;

import org.json.JSONObject;

import ru.beltabex.data.user.AbstractUser;

/**
 * A meeting a user offers: where, what for and a description. Kept in memory on its user.
 */
public class Meeting {

    public long id;

    public double latitude;

    public double longitude;

    public int purpose;

    public String description = "";

    public AbstractUser parentUser;

    /**
     * Missing keys fall back to 0 or an empty description. parentUser is not set here;
     * UserListAdapter reads it for meeting rows.
     */
    public void initMeeting(JSONObject meetingData) {
        id = meetingData.optLong("id");
        latitude = meetingData.optDouble("lat", 0);
        longitude = meetingData.optDouble("lng", 0);
        purpose = meetingData.optInt("purpose");
        description = meetingData.optString("description", "");
    }
}
