/*
 * Holds shared string constants grouped by the prefixes PREF_, GCM_ and CREATE_USER_, plus one
 * tag. Code that reads or writes with them depends only on the string values, and several values
 * differ from their constant names.
 */
package ru.beltabex.data;

public class Constants {
    public final static String PREF_NOTIFICATIONS                   = "notificationsstore";
    public final static String PREF_USER_PHONE_NUMBER               = "phoneNumber";

    public final static String PREF_SEARCH_NAME            = "searchData";

    public final static String PREF_SEARCH_PURP = "searchPurp";
    public final static String PREF_SEARCH_WHO = "searchWho";
    public final static String PREF_SEARCH_ONLINE = "searchOnline";
    public final static String PREF_SEARCH_COUNTRY_NAME = "countryName";
    public final static String PREF_SEARCH_COUNTRY_ID = "countryID";
    public final static String PREF_SEARCH_REGION_NAME = "regionName";
    public final static String PREF_SEARCH_REGION_ID = "regionID";
    /**
     * The city values are spelled citiName and citiID, and those exact strings are what gets
     * matched.
     */
    public final static String PREF_SEARCH_CITY_NAME = "citiName";
    public final static String PREF_SEARCH_CITY_ID = "citiID";
    public final static String PREF_SEARCH_NEAR = "searchNear";
    /**
     * The values are bage and tage rather than the constant names, so lookups should go through
     * these constants; changing a value would stop it matching anything written under the old one.
     */
    public final static String PREF_SEARCH_START_AGE = "bage";
    public final static String PREF_SEARCH_FINISH_AGE = "tage";
    public final static String PREF_SEARCH_GMAP_TITLE = "gmapTitle";
    public final static String PREF_SEARCH_GMAP_ID = "gmapID";


    public final static String GCM_TOKEN                                    = "gcm_token";
    public final static String GCM_REGISTRATION_COMPLETE                    = "registrationComplete";
    public final static String PREF_LAST_NOTIFICATION_TIMESTAMP             = "lastNotificationTimestamp";

    public final static String CREATE_USER_NAME                    = "name";
    public final static String CREATE_USER_SEX                     = "sex";
    public final static String CREATE_USER_SEARCH_AGE_FROM         = "search_age_from";
    public final static String CREATE_USER_SEARCH_AGE_TO           = "search_age_to";
    public final static String CREATE_USER_CAR                     = "car";
    public final static String CREATE_USER_BIRTHDAY                = "birthday";
    public final static String CREATE_USER_HEIGHT                  = "height";
    public final static String CREATE_USER_PLACE                   = "place";
    /**
     * The value is county, and anything compared against it must use that spelling.
     */
    public final static String CREATE_USER_COUNTRY                 = "county";
    public final static String CREATE_USER_REGION                  = "region";
    public final static String CREATE_USER_CITY                    = "city";
    public final static String CREATE_USER_SELECT_LOCATION_MODE    = "location_mode";

    public final static String GEO_IS_ABSENT_POPUP_INFO_TAG    = "geoIsAbsentPopup";
}
