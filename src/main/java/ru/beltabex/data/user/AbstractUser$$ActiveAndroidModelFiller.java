/*
 * Maps each persisted AbstractUser field between Java fields and database columns in three
 * directions. loadFromCursor copies a query row into the model. fillContentValues builds a
 * ContentValues map for inserts or updates. bindStatement binds the same values into a compiled
 * SQLiteStatement by parameter index. Each method first hands the model to superModelFiller when
 * one is set, so parent columns are handled before the ones here. The three methods list the same
 * column set and must match the @Column names on AbstractUser exactly, including spellings such as
 * sexId and search_for_hheight_to.
 */
package ru.beltabex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AbstractUser$$ActiveAndroidModelFiller extends ModelFiller {

    /**
     * Fields are read by column name, not by fixed position. The cursor's column names are copied
     * into a list and each field looks up its own index, so the query may return columns in any
     * order or add extra ones.
     */
    @Override
    public void loadFromCursor(Model genericModel, Cursor cursor) {

        // Inherit columns from super classes
        if (superModelFiller != null) {
            // Parent columns are read first, and the fields below are then filled from the same
            // row.
            superModelFiller.loadFromCursor(genericModel, cursor);
        }

        // indexOf returns -1 for a name the cursor does not contain, and that -1 is passed
        // straight to the cursor getter.
        final List<String> columnsOrdered = new ArrayList<String>(
            Arrays.asList(cursor.getColumnNames()));
        // The cast requires an AbstractUser subclass; any other Model type throws
        // ClassCastException here, and the same holds in the other two methods.
        final AbstractUser model = (AbstractUser) genericModel;

        model.countryName = cursor.getString(columnsOrdered.indexOf("countryName"));
        // SQLite has no boolean type, so booleans come back as integers: any nonzero value reads
        // as true and 0 as false.
        model.online = cursor.getInt(columnsOrdered.indexOf("online")) != 0;
        // The gender field is stored under the column sexId, not under a column named gender.
        model.gender = cursor.getString(columnsOrdered.indexOf("sexId"));
        model.cityName = cursor.getString(columnsOrdered.indexOf("cityName"));
        model.meetingPurpose = cursor.getInt(columnsOrdered.indexOf("meetingPurpose"));
        model.meetingDescription = cursor.getString(columnsOrdered.indexOf("meetingDescription"));
        model.meetingsSearchForAgeTo = cursor.getInt(columnsOrdered.indexOf("meetings_search_for_age_to"));
        model.meetingsSearchWants = cursor.getInt(columnsOrdered.indexOf("meetings_search_wants"));
        model.distance = cursor.getLong(columnsOrdered.indexOf("distance"));
        model.meetingLocationLongitude = cursor.getDouble(columnsOrdered.indexOf("meetingLocationLongitude"));
        model.countryId = cursor.getInt(columnsOrdered.indexOf("countryId"));
        model.meetingLocationLatitude = cursor.getDouble(columnsOrdered.indexOf("meetingLocationLatitude"));
        model.uid = cursor.getLong(columnsOrdered.indexOf("uid"));
        model.searchForGender = cursor.getString(columnsOrdered.indexOf("search_for_gender"));
        // The column spelling hheight is used as it stands; it must match the @Column name
        // character for character or indexOf finds nothing.
        model.searchForHeightTo = cursor.getInt(columnsOrdered.indexOf("search_for_hheight_to"));
        model.meetingsSearchForAgeFrom = cursor.getInt(columnsOrdered.indexOf("meetings_search_for_age_from"));
        model.searchForHeightFrom = cursor.getInt(columnsOrdered.indexOf("search_for_hheight_from"));
        model.height = cursor.getInt(columnsOrdered.indexOf("height"));
        model.locationLongitude = cursor.getDouble(columnsOrdered.indexOf("locationLongitude"));
        // Same decoding as online, written another way: 0 gives false and anything else gives
        // true.
        model.isStar = cursor.getInt(columnsOrdered.indexOf("isStar")) == 0 ? false : true;
        model.likes = cursor.getInt(columnsOrdered.indexOf("likes"));
        model.birth = cursor.getString(columnsOrdered.indexOf("birth"));
        model.regionName = cursor.getString(columnsOrdered.indexOf("regionName"));
        model.status = cursor.getString(columnsOrdered.indexOf("status"));
        model.locationLatitude = cursor.getDouble(columnsOrdered.indexOf("locationLatitude"));
        model.searchForHasCar = cursor.getInt(columnsOrdered.indexOf("search_for_has_car"));
        model.hasCar = cursor.getInt(columnsOrdered.indexOf("hasCar"));
        model.searchForHasPlace = cursor.getInt(columnsOrdered.indexOf("search_for_has_place"));
        model.name = cursor.getString(columnsOrdered.indexOf("name"));
        model.avatarURL = cursor.getString(columnsOrdered.indexOf("avatarURL"));
        model.age = cursor.getInt(columnsOrdered.indexOf("age"));
        model.cityId = cursor.getInt(columnsOrdered.indexOf("cityId"));
        model.regionId = cursor.getInt(columnsOrdered.indexOf("regionId"));
        model.hasPlaceForMeet = cursor.getInt(columnsOrdered.indexOf("hasPlaceForMeet"));
    }

    /**
     * Puts one entry per column into contentValues. Unlike bindStatement, a null String becomes an
     * explicit NULL entry, so the column is cleared rather than left out of the map.
     */
    @Override
    public void fillContentValues(Model genericModel, ContentValues contentValues) {

        // Inherit columns from super classes
        if (superModelFiller != null) {
            // Parent values go in first; a key written again below would overwrite the parent's
            // entry.
            superModelFiller.fillContentValues(genericModel, contentValues);
        }

        final AbstractUser model = (AbstractUser) genericModel;

        // toString on a String returns the same value; the null check alone decides between a
        // value and putNull.
        if (model.countryName != null) {
            contentValues.put("countryName", model.countryName.toString());
        } else {
            contentValues.putNull("countryName");
        }

        // Primitive fields can never be null, so they are put without a check.
        contentValues.put("online", model.online);

        if (model.gender != null) {
            contentValues.put("sexId", model.gender.toString());
        } else {
            contentValues.putNull("sexId");
        }

        if (model.cityName != null) {
            contentValues.put("cityName", model.cityName.toString());
        } else {
            contentValues.putNull("cityName");
        }

        contentValues.put("meetingPurpose", model.meetingPurpose);

        if (model.meetingDescription != null) {
            contentValues.put("meetingDescription", model.meetingDescription.toString());
        } else {
            contentValues.putNull("meetingDescription");
        }

        contentValues.put("meetings_search_for_age_to", model.meetingsSearchForAgeTo);

        contentValues.put("meetings_search_wants", model.meetingsSearchWants);

        // distance is a long, so it is stored at full 64-bit width; the int fields around it are
        // stored as their int values.
        contentValues.put("distance", model.distance);

        contentValues.put("meetingLocationLongitude", model.meetingLocationLongitude);

        contentValues.put("countryId", model.countryId);

        contentValues.put("meetingLocationLatitude", model.meetingLocationLatitude);

        contentValues.put("uid", model.uid);

        if (model.searchForGender != null) {
            contentValues.put("search_for_gender", model.searchForGender.toString());
        } else {
            contentValues.putNull("search_for_gender");
        }

        contentValues.put("search_for_hheight_to", model.searchForHeightTo);

        contentValues.put("meetings_search_for_age_from", model.meetingsSearchForAgeFrom);

        contentValues.put("search_for_hheight_from", model.searchForHeightFrom);

        contentValues.put("height", model.height);

        contentValues.put("locationLongitude", model.locationLongitude);

        contentValues.put("isStar", model.isStar);

        contentValues.put("likes", model.likes);

        if (model.birth != null) {
            contentValues.put("birth", model.birth.toString());
        } else {
            contentValues.putNull("birth");
        }

        if (model.regionName != null) {
            contentValues.put("regionName", model.regionName.toString());
        } else {
            contentValues.putNull("regionName");
        }

        if (model.status != null) {
            contentValues.put("status", model.status.toString());
        } else {
            contentValues.putNull("status");
        }

        contentValues.put("locationLatitude", model.locationLatitude);

        contentValues.put("search_for_has_car", model.searchForHasCar);

        contentValues.put("hasCar", model.hasCar);

        contentValues.put("search_for_has_place", model.searchForHasPlace);

        if (model.name != null) {
            contentValues.put("name", model.name.toString());
        } else {
            contentValues.putNull("name");
        }

        if (model.avatarURL != null) {
            contentValues.put("avatarURL", model.avatarURL.toString());
        } else {
            contentValues.putNull("avatarURL");
        }

        contentValues.put("age", model.age);

        contentValues.put("cityId", model.cityId);

        contentValues.put("regionId", model.regionId);

        contentValues.put("hasPlaceForMeet", model.hasPlaceForMeet);
    }

    /**
     * columns maps a column name to its parameter index in the compiled statement. Each lookup is
     * unboxed from Integer, so a name missing from the map throws NullPointerException at that
     * bind.
     */
    @Override
    public void bindStatement(Model genericModel, SQLiteStatement statement, Map<String, Integer> columns) {

        // Inherit columns from super classes
        if (superModelFiller != null) {
            // Parent parameters are bound first, using the same columns map.
            superModelFiller.bindStatement(genericModel, statement, columns);
        }

        final AbstractUser model = (AbstractUser) genericModel;

        // For a null String no bind call is made at all, so this method writes nothing to that
        // parameter.
        if (model.countryName != null) {
            statement.bindString(columns.get("countryName"), model.countryName.toString());
        }

        // Booleans are bound as 1 or 0, so they read back correctly through the nonzero test in
        // loadFromCursor.
        statement.bindLong(columns.get("online"), model.online ? 1l : 0l);

        if (model.gender != null) {
            statement.bindString(columns.get("sexId"), model.gender.toString());
        }

        if (model.cityName != null) {
            statement.bindString(columns.get("cityName"), model.cityName.toString());
        }

        // int fields widen to long for bindLong, and doubles use bindDouble, so each value keeps
        // its numeric SQLite type.
        statement.bindLong(columns.get("meetingPurpose"), model.meetingPurpose);

        if (model.meetingDescription != null) {
            statement.bindString(columns.get("meetingDescription"), model.meetingDescription.toString());
        }

        statement.bindLong(columns.get("meetings_search_for_age_to"), model.meetingsSearchForAgeTo);

        statement.bindLong(columns.get("meetings_search_wants"), model.meetingsSearchWants);

        statement.bindLong(columns.get("distance"), model.distance);

        statement.bindDouble(columns.get("meetingLocationLongitude"), model.meetingLocationLongitude);

        statement.bindLong(columns.get("countryId"), model.countryId);

        statement.bindDouble(columns.get("meetingLocationLatitude"), model.meetingLocationLatitude);

        // uid is declared unique with REPLACE on conflict, so a row with an existing uid replaces
        // the stored row instead of failing.
        statement.bindLong(columns.get("uid"), model.uid);

        if (model.searchForGender != null) {
            statement.bindString(columns.get("search_for_gender"), model.searchForGender.toString());
        }

        statement.bindLong(columns.get("search_for_hheight_to"), model.searchForHeightTo);

        statement.bindLong(columns.get("meetings_search_for_age_from"), model.meetingsSearchForAgeFrom);

        statement.bindLong(columns.get("search_for_hheight_from"), model.searchForHeightFrom);

        statement.bindLong(columns.get("height"), model.height);

        statement.bindDouble(columns.get("locationLongitude"), model.locationLongitude);

        // Same 1 or 0 encoding as online.
        statement.bindLong(columns.get("isStar"), model.isStar ? 1l : 0l);

        statement.bindLong(columns.get("likes"), model.likes);

        if (model.birth != null) {
            statement.bindString(columns.get("birth"), model.birth.toString());
        }

        if (model.regionName != null) {
            statement.bindString(columns.get("regionName"), model.regionName.toString());
        }

        if (model.status != null) {
            statement.bindString(columns.get("status"), model.status.toString());
        }

        statement.bindDouble(columns.get("locationLatitude"), model.locationLatitude);

        statement.bindLong(columns.get("search_for_has_car"), model.searchForHasCar);

        statement.bindLong(columns.get("hasCar"), model.hasCar);

        statement.bindLong(columns.get("search_for_has_place"), model.searchForHasPlace);

        if (model.name != null) {
            statement.bindString(columns.get("name"), model.name.toString());
        }

        if (model.avatarURL != null) {
            statement.bindString(columns.get("avatarURL"), model.avatarURL.toString());
        }

        statement.bindLong(columns.get("age"), model.age);

        statement.bindLong(columns.get("cityId"), model.cityId);

        statement.bindLong(columns.get("regionId"), model.regionId);

        // Last bound column. A new @Column field needs a matching line here, in fillContentValues
        // and in loadFromCursor.
        statement.bindLong(columns.get("hasPlaceForMeet"), model.hasPlaceForMeet);

    }

}
