/*
 * Holds a user profile with search preferences as an ActiveAndroid model. Fields marked @Column
 * are persisted through the model filler, while photos and meetings are plain lists handled
 * separately. updateUserData copies a server JSON object into the fields and, through initPhotos,
 * reconciles the photo list by id, flagging photos the server no longer sends as outdated.
 * saveUser then deletes outdated photos from the database and the list and saves new ones linked
 * to this user, while initORMData reloads stored photos. The usual order is update then save, and
 * initORMData after loading the user from the database. The remaining methods derive avatar URLs,
 * locations and distances from the stored fields.
 */
package ru.beltabex.data.user;

import android.location.Location;
import android.text.Html;
import android.text.Spanned;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.query.Delete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;

public abstract class AbstractUser extends Model implements Serializable {

    public static final String SEX_UNKNOWN = "U";
    public static final String SEX_MAN = "M";
    public static final String SEX_WOMAN = "F";

    public static final int CAR_NO = 1;
    public static final int CAR_YES = 3;

    public static final int PLACE_FOR_MEET_NO = 1;
    public static final int PLACE_FOR_MEET_YES = 2;

    private static final String TAG = AbstractUser.class.getSimpleName();

    /**
     * Server height ids are offsets from this value: an id of 33 gives 137 + 33 = 170.
     */
    public static final int HEIGHT_ID_OFFSET = 137;

    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public long uid;

    @Column(name = "avatarURL")
    public String avatarURL = null;

    @Column(name = "online")
    public boolean online;

    @Column(name = "name")
    public String name = null;

    @Column(name = "age")
    public int age = -1;

    /**
     * Defaults to SEX_MAN; updateUserData overwrites it with the server's gender string when that
     * key is present.
     */
    @Column(name = "sexId")
    public String gender = SEX_MAN;

    @Column(name = "isStar")
    public boolean isStar = false;

    @Column(name = "distance")
    public long distance = 0l;

    @Column(name = "likes")
    public int likes = -1;

    @Column(name = "birth")
    public String birth = "";

    @Column(name = "status")
    public String status = "";

    @Column(name = "height")
    public int height = 170;

    @Column(name = "hasCar")
    public int hasCar = CAR_NO;

    @Column(name = "hasPlaceForMeet")
    public int hasPlaceForMeet = PLACE_FOR_MEET_NO;

    @Column(name = "locationLatitude")
    public double locationLatitude;

    @Column(name = "locationLongitude")
    public double locationLongitude;

    @Column(name = "meetingPurpose")
    public int meetingPurpose;

    @Column(name = "meetingDescription")
    public String meetingDescription = "";

    @Column(name = "meetingLocationLatitude")
    public double meetingLocationLatitude;

    @Column(name = "meetingLocationLongitude")
    public double meetingLocationLongitude;

    @Column(name = "cityId")
    public int cityId = 0;

    @Column(name = "cityName")
    public String cityName = "";

    @Column(name = "countryId")
    public int countryId = 0;

    @Column(name = "countryName")
    public String countryName = "";

    @Column(name = "regionId")
    public int regionId = 0;

    @Column(name = "regionName")
    public String regionName = "";

    @Column(name = "search_for_gender")
    public String searchForGender;

    @Column(name = "search_for_hheight_from")
    public int searchForHeightFrom;

    @Column(name = "search_for_hheight_to")
    public int searchForHeightTo;

    @Column(name = "search_for_has_place")
    public int searchForHasPlace;

    @Column(name = "search_for_has_car")
    public int searchForHasCar;

    @Column(name = "meetings_search_for_age_from")
    public int meetingsSearchForAgeFrom;

    @Column(name = "meetings_search_for_age_to")
    public int meetingsSearchForAgeTo;

    @Column(name = "meetings_search_wants")
    public int meetingsSearchWants;

    public List<Photo> photos = new ArrayList<>();
    public List<Meeting> meetings = new ArrayList<>();

    /**
     * Fields follow three rules. name, age and similar fields keep their current value when the
     * key is missing. uid and the city, country and region fields fall back to 0 or an empty
     * string. Nested objects apply only when present. The returned ChocoResponse is created fresh
     * and is not filled in by this method.
     */
    public synchronized ChocoResponse updateUserData(JSONObject jsUser) throws JSONException {

        ChocoResponse choco = new ChocoResponse();

        // Accepts both a bare user object and one wrapped as {"user": {...}}. If "user" is not an
        // object, the outer object is used as it stands.
        if (jsUser != null && jsUser.has("user")) {
            final JSONObject js = jsUser.optJSONObject("user");
            // Unwrap a nested "user" object when present
            jsUser = js != null ? js : jsUser;
        }

        // jsUser must be non-null from here on, because only the unwrap step checks for null. A
        // missing id gives uid 0.
        uid = jsUser.optLong("id");

        if (jsUser.has("photo_new")) {
            final JSONObject tmp = jsUser.optJSONObject("photo_new");
            if (tmp != null && tmp.has("url")) {
                avatarURL = tmp.optString("url");
            }
        }

        name = jsUser.optString("name", name);
        likes = jsUser.optInt("own_like", likes);

        gender = jsUser.optString("gender", gender);
        age = jsUser.optInt("age", age);
        // is_vip is read as an int. The fallback turns the current flag into 1 or 0, so a missing
        // key leaves isStar unchanged.
        isStar = jsUser.optInt("is_vip", (isStar ? 1 : 0)) != 0;
        birth = jsUser.optString("birth", birth);
        status = jsUser.optString("status", status);

        locationLatitude = jsUser.optDouble("lat", locationLatitude);
        locationLongitude = jsUser.optDouble("lng", locationLongitude);
        meetingLocationLatitude = jsUser.optDouble("spotlight_lat", meetingLocationLatitude);
        meetingLocationLongitude = jsUser.optDouble("spotlight_lng", meetingLocationLongitude);

        online = jsUser.optBoolean("online", online);

        // These calls use optInt and optString without a fallback, so a response missing them
        // resets the location fields to 0 and an empty string.
        cityId = jsUser.optInt("city_id");
        cityName = jsUser.optString("city_name");
        countryId = jsUser.optInt("country_id");
        countryName = jsUser.optString("country_name");
        regionId = jsUser.optInt("region_id");
        regionName = jsUser.optString("region_name");

        if(jsUser.has("about")) {

            JSONObject jsAbout = jsUser.optJSONObject("about");

            if(jsAbout != null) {

                if (jsAbout.has("hheight") && jsAbout.optJSONObject("hheight") != null) {
                    // A present hheight object without an id uses 40, giving 40 + 137 = 177.
                    height = jsAbout.optJSONObject("hheight").optInt("id", 40) + HEIGHT_ID_OFFSET;
                }
                if (jsAbout.has("car") && jsAbout.optJSONObject("car") != null) {
                    // The id is stored as sent, falling back to CAR_NO. Values other than the
                    // constants are kept as they are; the same applies to place_for_meet below.
                    hasCar = jsAbout.optJSONObject("car").optInt("id", CAR_NO);
                }
                if (jsAbout.has("place_for_meet") && jsAbout.optJSONObject("place_for_meet") != null) {
                    hasPlaceForMeet = jsAbout.optJSONObject("place_for_meet").optInt("id", PLACE_FOR_MEET_NO);
                }
                if (jsAbout.has("party_about")) {
                    meetingDescription = jsAbout.optString("party_about");
                }
            }
        }

        final JSONObject jsSettings = jsUser.optJSONObject("user_search");

        if(jsSettings != null) {
            // Without look_for, the default is SEX_MAN when the user's own gender is SEX_MAN and
            // SEX_WOMAN otherwise, including SEX_UNKNOWN.
            searchForGender = jsSettings.optString("look_for", gender.equals(SEX_MAN) ? SEX_MAN : SEX_WOMAN);
            // Search heights use the same offset as height, so a 0 or a missing key lands exactly
            // on HEIGHT_ID_OFFSET.
            searchForHeightFrom = HEIGHT_ID_OFFSET + jsSettings.optInt("hheight_from", 0);
            searchForHeightTo = HEIGHT_ID_OFFSET + jsSettings.optInt("hheight_to", 0);
            // That exact value counts as unset and is replaced by a default: from becomes 137 + 30
            // = 167 and to becomes 137 + 50 = 187.
            if(searchForHeightFrom == HEIGHT_ID_OFFSET) {
                searchForHeightFrom += 30;
            }
            if(searchForHeightTo == HEIGHT_ID_OFFSET) {
                searchForHeightTo += 50;
            }
            searchForHasPlace = jsSettings.optInt("place_for_meet", PLACE_FOR_MEET_NO);
            searchForHasCar = jsSettings.optInt("car", CAR_NO);
            // Missing age bounds default to 18 and 85.
            meetingsSearchForAgeFrom = jsSettings.optInt("age_from", 18);
            meetingsSearchForAgeTo = jsSettings.optInt("age_to", 85);
            meetingsSearchWants = jsSettings.optInt("party_about_list", 0);
        }

        // Photos are reconciled only when this key is present; without it, the list and its
        // outDated flags stay untouched.
        if(jsUser.has("photos_new")) {
            JSONArray photoData = jsUser.optJSONArray("photos_new");
            initPhotos(photoData);
        }

        return choco;
    }

    /**
     * getMany reads Photo rows whose foreign key column points at this model. A User is linked
     * through the column user and any other subclass through otherUser. The in-memory list is
     * replaced only when getMany returns a list.
     */
    public synchronized void initORMData() {

        final String tableColumn = this instanceof User ? "user" : "otherUser";

        final List<Photo> photoList = getMany(Photo.class, tableColumn);
        if (photoList != null) {
            photos = photoList;
        }
    }
    /**
     * Relies on the outDated flags set by initPhotos, so it runs after it. Locking photos as well
     * keeps other code that locks the list from changing it during the loops.
     */
    public synchronized void saveUser() {

        synchronized (photos) {
            // Outdated photos are collected first and removed afterwards, because removing from
            // photos during its for-each loop would throw ConcurrentModificationException.
            final ArrayList<Photo> toDeleteList = new ArrayList<>();
            for(Photo photo : photos) {
                if(photo.outDated) {
                    toDeleteList.add(photo);
                }
            }
            for(Photo photoToDel : toDeleteList) {
                // Each outdated photo is deleted from the database by its row id and then dropped
                // from the list.
                new Delete().from(Photo.class).where("_id = ?", photoToDel.getId()).execute();
                photos.remove(photoToDel);
            }

            for(Photo photo : photos) {
                // A null id means the photo has never been saved. It is linked to its owner
                // through the field matching this subclass before saving. Photos saved earlier are
                // not saved again here, even if their url changed.
                if(photo.getId() == null) {
                    if(this instanceof User) photo.user = (User)this;
                    else photo.otherUser = (OtherUser)this;
                    photo.save();
                }
            }
        }
    }
    /**
     * Flags every current photo outdated, then clears the flag on each photo the array still
     * lists, matched by id, and appends a new Photo when no id matches. Afterwards only photos
     * absent from the array stay outdated. A null array changes nothing, and entries that are not
     * objects are skipped.
     */
    public void initPhotos(JSONArray jsArrayPhoto) {
        if (jsArrayPhoto != null) {
            for (Photo photo : photos) {
                photo.outDated = true;
            }
            int countPhoto = jsArrayPhoto.length();
            for (int photoIndex = 0; photoIndex < countPhoto; photoIndex++) {
                JSONObject jsPhoto = jsArrayPhoto.optJSONObject(photoIndex);
                if(jsPhoto != null) {
                    // A missing id reads as 0 and is matched like any other id.
                    final int photoId = jsPhoto.optInt("id", 0);
                    Photo photo = new Photo();
                    boolean photoIsExists = false;
                    for(Photo curPhoto : photos) {
                        if(curPhoto.id == photoId) {
                            photo = curPhoto;
                            photoIsExists = true;
                            break;
                        }
                    }
                    if(!photoIsExists) {
                        photos.add(photo);
                    }
                    photo.id = jsPhoto.optInt("id");
                    photo.outDated = false;
                    photo.setUrl(jsPhoto.optString("url"));
                }
            }
        }
    }

    /* ============================================================================================
     // GET AND SET METHODS
     // ============================================================================================
     */
    public Spanned getStatus() {
        // A null status yields an empty Spanned; otherwise the trimmed status is parsed as HTML.
        return status != null ? Html.fromHtml(status.trim()) : Html.fromHtml("");
    }
    public void setStatus(String status) {
        // status must be non-null, since trim is called on it directly.
        this.status = status.trim();
    }

    /**
     * Every "@" in avatarURL is replaced by the size token 150sq, and a null or empty URL gives
     * null. getBigAvatar and getCustomSizeImage do the same with 500 and with a token from the
     * caller.
     */
    public String getAvatar() {
        String requestedAvatarURL = null;

        if (this.avatarURL != null && this.avatarURL.length() > 0) {
            requestedAvatarURL = this.avatarURL.replace("@", "150sq");
        }

        return requestedAvatarURL;
    }

    public String getBigAvatar() {
        String requestedAvatarURL = null;

        if (this.avatarURL != null && this.avatarURL.length() > 0) {
            requestedAvatarURL = this.avatarURL.replace("@", "500");
        }

        return requestedAvatarURL;
    }

    public String getCustomSizeImage(String sizeType) {
        String requestedAvatarURL = null;

        if (this.avatarURL != null && this.avatarURL.length() > 0) {
            requestedAvatarURL = this.avatarURL.replace("@", sizeType);
        }

        return requestedAvatarURL;
    }

    public Photo getPhotoById(int id) {
        for(Photo photo : photos) {
            if(photo.id == id) {
                return photo;
            }
        }
        return null;
    }
    /**
     * Removes only the first photo with that id from the in-memory list; the database row stays as
     * it is.
     */
    public void deletePhotoById(int id) {
        int delIndex = -1;
        for (int i = 0; i < photos.size(); i++) {
            final Photo p = photos.get(i);
            if (p.id == id) {
                delIndex = i;
                break;
            }
        }
        if (delIndex >= 0) {
            photos.remove(delIndex);
        }
    }

    public Location getGeoLocation()
    {
        Location lc = new Location("user");
        lc.setLatitude(locationLatitude);
        lc.setLongitude(locationLongitude);
        return lc;
    }

    /**
     * Uses the first meeting's coordinates when any meeting exists, and otherwise the stored
     * meeting coordinates.
     */
    public Location getMeetingsLocation() {
        Location lc = new Location("user");
        if(meetings != null && meetings.size() > 0) {
            lc.setLatitude(meetings.get(0).latitude);
            lc.setLongitude(meetings.get(0).longitude);
        } else {
            lc.setLatitude(meetingLocationLatitude);
            lc.setLongitude(meetingLocationLongitude);
        }
        return lc;
    }
    /**
     * Returns the distance in meters from Location.distanceTo, or -1 when any of the four
     * coordinates is exactly 0, treating 0 as no position.
     */
    public float getDistanceBetweenUser(AbstractUser user) {
        final Location my = this.getGeoLocation();
        final Location other = user.getGeoLocation();
        return my.getLatitude() != 0 && my.getLongitude() != 0 && other.getLatitude() != 0 && other.getLongitude() != 0 ?
                my.distanceTo(other) : -1;
    }
    /**
     * Same rule, but it measures from this user's meeting location to the other user's own
     * location.
     */
    public float getDistanceBetweenMeeting(AbstractUser user) {
        final Location myMeeting = this.getMeetingsLocation();
        final Location other = user.getGeoLocation();
        return myMeeting.getLatitude() != 0 && myMeeting.getLongitude() != 0 && other.getLatitude() != 0 && other.getLongitude() != 0 ?
                myMeeting.distanceTo(other) : -1;
    }

    public boolean isFromRussia() {
        // Only this exact id matches, so a countryId reset to 0 by updateUserData returns false.
        return countryId == 104884;
    }
}
