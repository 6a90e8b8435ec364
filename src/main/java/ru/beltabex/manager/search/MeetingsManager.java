/*
 * Loads pages of meetings from the account service and turns each entry into a Meeting attached to
 * a user, serving ILoadingManager's paging. loadMeetings keeps requesting from the current offset
 * until it has ten meetings, the server reports a short page, or three empty responses have come
 * back. It then reports the list through the callback. The offset and hasMore fields carry state
 * between calls, and nextPage only loads while isNext still allows it.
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
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.ILoadingManager;
import ru.beltabex.manager.IManagerUsersCallback;

public class MeetingsManager implements ILoadingManager {

    private static final String TAG = MeetingsManager.class.getSimpleName();

    public static final int MAX_PAGE = 2000;

    private static final int LIMIT_MEETINGS_PER_PAGE = 10;

    /**
     * 1 while more may be loaded, 0 once a response reports fewer than ten entries in its "_n"
     * count; read by isNext.
     */
    private int hasMore = 1;
    
    /**
     * Count of server entries consumed so far, sent as the start of the next request; it grows for
     * every non-null entry, including ones that are then skipped.
     */
    public Integer offset = 0;
    
    /**
     * With 0, entries become meetings of other users built from their "info" data; any other value
     * attaches them to the account's own user.
     */
    public int type = 0;

    public boolean isSearchSettingsUpdated = false;

    public MeetingsManager(int meetingListType) {
        offset = 0;
        type = meetingListType;
    }

    /**
     * Each request asks for ten entries starting at offset. Example: the first response holds ten
     * entries, type is 0 and the sixth entry lacks "info". Nine meetings are gathered and offset
     * reaches 10, so a second request from 10 supplies the tenth meeting.
     */
    public void loadMeetings(IManagerUsersCallback callback, String... params) {
        String mResponse = null;
        System.gc();
        synchronized (offset) {
            try {
                // Counted down only by responses with no entries, so three empty responses end the
                // loop.
                int retries = 3;
                ArrayList<Meeting> meetingsList = new ArrayList<Meeting>();
                int pageCount = LIMIT_MEETINGS_PER_PAGE;
                while (meetingsList.size() < LIMIT_MEETINGS_PER_PAGE) {
                    ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadMeetings(type, offset, LIMIT_MEETINGS_PER_PAGE);
                    if (!response.ok) {
                        if (callback != null) {
                            callback.onException(new ChocoResponse(-1, ChocoApplication.getInstance().getString(R.string.err_internet_failed), mResponse));
                        }
                        return;
                    } else {
                        // optInt yields 0 when "_n" is absent, which ends the loop below and marks
                        // that no further pages remain.
                        pageCount = response.jsResponse.optInt("_n");
                        JSONArray jsArrayUsers = response.jsResponse.getJSONArray("spotlight");
                        int length = jsArrayUsers.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject meetingData = jsArrayUsers.optJSONObject(i);
                            if (meetingData == null) continue;

                            JSONObject jsUser = meetingData.optJSONObject("info");
                            JSONObject jsUserSearchSettings = meetingData.optJSONObject("user_search");

                            // Counted before any skip so skipped entries are not fetched again;
                            // entries left after the break at ten stay uncounted and start the
                            // next request.
                            offset++;
                            // Type 1 keeps entries without "info"; they go to the own-user branch,
                            // which never reads it.
                            if (jsUser == null && type != 1) continue;

                            if (type == 0) {
                                // The search settings are nested into the user JSON so
                                // updateUserData sees them together with the profile.
                                if (jsUserSearchSettings != null) {
                                    jsUser.put("user_search", jsUserSearchSettings);
                                }
                                OtherUser otherUser = new OtherUser();
                                response = otherUser.updateUserData(jsUser);
                                if (!response.ok) {
                                    Log.e(TAG, "Meetings Manager parse user error: " + response.strErr);
                                    continue;
                                }
                                // Deleted users and users without an avatar URL produce no
                                // meeting.
                                if (otherUser.isDeleted() || otherUser.avatarURL == null || otherUser.avatarURL.isEmpty()) continue;

                                Meeting meeting = new Meeting();
                                meeting.initMeeting(meetingData);

                                // A stored row with the same uid is refreshed from this JSON and
                                // used instead, so the meeting is attached to and saved through
                                // that row.
                                OtherUser bd_user = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
                                if(bd_user != null) {
                                    bd_user.initORMData();
                                    bd_user.updateUserData(jsUser);
                                    otherUser = bd_user;
                                }

                                meeting.parentUser = otherUser;
                                otherUser.meetings.add(meeting);
                                otherUser.saveUser();
                                meetingsList.add(meeting);
                            } else {
                                User user = ChocoApplication.getInstance().getAccountService().getUser();
                                Meeting meeting = new Meeting();
                                meeting.initMeeting(meetingData);
                                meeting.parentUser = user;
                                user.meetings.add(meeting);
                                user.saveUser();
                                meetingsList.add(meeting);
                            }

                            if (meetingsList.size() == LIMIT_MEETINGS_PER_PAGE) {
                                break;
                            }
                        }

                        // Ends after the third empty response or as soon as the server's count
                        // drops below ten; otherwise another request follows from the advanced
                        // offset.
                        if (length == 0 && --retries == 0 || pageCount < LIMIT_MEETINGS_PER_PAGE) {
                            break;
                        }
                    }
                }
                // Set from the last response's count, not from how many meetings were kept.
                this.hasMore = pageCount < LIMIT_MEETINGS_PER_PAGE ? 0 : 1;
                if (callback != null) {
                    callback.onFinish(meetingsList);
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
        // When no pages remain, the callback gets null instead of a list.
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            loadMeetings(callback);
        }
    }

    @Override
    public boolean isNext() {
        // MAX_PAGE is compared with offset, which counts entries, so loading stops at 2000
        // entries.
        return hasMore == 1 && offset < MAX_PAGE;
    }
    
    /**
     * Lets callers rewind or jump ahead; hasMore is not reset here.
     */
    public void setOffset(Integer offset) {
        this.offset = offset;        
    }
    
}
