/*
 * Copies User's twenty-five persisted fields between SQLite and the object. loadFromCursor fills
 * the fields from a query row, fillContentValues puts them into ContentValues for an insert or
 * update, and bindStatement binds them to a compiled statement's parameters. In each method
 * superModelFiller, when set, runs first so inherited columns are handled before these. All the
 * fields here are primitives, so unlike OtherUser's filler there is no null branch, and every
 * column is written on every call. A column added to User needs a matching line in all three
 * methods and the same name in its @Column annotation.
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

public class User$$ActiveAndroidModelFiller extends ModelFiller {
    /**
     * Reads each column by name from the current cursor row and casts entity to User, so passing
     * another model type throws ClassCastException.
     */
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        // Inherited fields are loaded first, so the values this class sets afterwards cannot be
        // overwritten by the superclass step.
        if(this.superModelFiller != null) {
            this.superModelFiller.loadFromCursor(entity, cursor);
        }

        // Lookup is by column name, so the order of columns in the query does not matter; indexOf
        // runs once for each field on every row.
        List columnsOrdered = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        User typedEntity = (User)entity;
        // balance, eliteExpireTime, position_in_city and positionOnSite are read with getLong and
        // all other numeric columns with getInt, matching each field's Java type.
        typedEntity.balance = cursor.getLong(columnsOrdered.indexOf("balance"));
        typedEntity.pushReceiveStartTime = cursor.getInt(columnsOrdered.indexOf("pushReceiveStartTime"));
        typedEntity.pushReceiveEndTime = cursor.getInt(columnsOrdered.indexOf("pushReceiveEndTime"));
        typedEntity.eliteExpireTime = cursor.getLong(columnsOrdered.indexOf("eliteExpireTime"));
        // The column is named position_in_city while the field is positionInCity, so searches by
        // field name will not find the column string.
        typedEntity.positionInCity = cursor.getLong(columnsOrdered.indexOf("position_in_city"));
        typedEntity.lookPerWeekCount = cursor.getInt(columnsOrdered.indexOf("lookPerWeekCount"));
        // The five boolean columns are stored as integers and read back as true for any nonzero
        // value.
        typedEntity.searchBlockIsChanged = cursor.getInt(columnsOrdered.indexOf("searchBlockIsChanged")) != 0;
        typedEntity.newMatchesLikesCount = cursor.getInt(columnsOrdered.indexOf("newMatchesLikesCount"));
        typedEntity.lookTotalCount = cursor.getInt(columnsOrdered.indexOf("lookTotalCount"));
        typedEntity.newLikesCount = cursor.getInt(columnsOrdered.indexOf("newLikesCount"));
        typedEntity.matchesLikesCount = cursor.getInt(columnsOrdered.indexOf("matchesLikesCount"));
        typedEntity.emailSubscribeFlags = cursor.getInt(columnsOrdered.indexOf("emailSubscribeFlags"));
        typedEntity.lookPerTodayCount = cursor.getInt(columnsOrdered.indexOf("lookPerTodayCount"));
        typedEntity.isInvisible = cursor.getInt(columnsOrdered.indexOf("isInvisible")) != 0;
        typedEntity.lookPerMonthCount = cursor.getInt(columnsOrdered.indexOf("lookPerMonthCount"));
        typedEntity.newMessagesCount = cursor.getInt(columnsOrdered.indexOf("newMessagesCount"));
        typedEntity.mainBlockIsChanged = cursor.getInt(columnsOrdered.indexOf("mainBlockIsChanged")) != 0;
        typedEntity.pushNotifyFlags = cursor.getInt(columnsOrdered.indexOf("pushNotifyFlags"));
        typedEntity.pushSoundFlags = cursor.getInt(columnsOrdered.indexOf("pushSoundFlags"));
        typedEntity.likedMeCount = cursor.getInt(columnsOrdered.indexOf("likedMeCount"));
        typedEntity.positionOnSite = cursor.getLong(columnsOrdered.indexOf("positionOnSite"));
        typedEntity.iLikeCount = cursor.getInt(columnsOrdered.indexOf("iLikeCount"));
        typedEntity.settingsBlockIsChanged = cursor.getInt(columnsOrdered.indexOf("settingsBlockIsChanged")) != 0;
        typedEntity.isLiveUser = cursor.getInt(columnsOrdered.indexOf("isLiveUser")) != 0;
        typedEntity.emailNotifyFlags = cursor.getInt(columnsOrdered.indexOf("emailNotifyFlags"));
    }

    /**
     * Builds the insert or update values keyed by column name, after the superclass has added its
     * own keys.
     */
    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if(this.superModelFiller != null) {
            this.superModelFiller.fillContentValues(entity, values);
        }

        User typedEntity = (User)entity;
        // Each primitive is boxed because ContentValues stores objects, and each column name must
        // match the one used in loadFromCursor.
        values.put("balance", Long.valueOf(typedEntity.balance));
        values.put("pushReceiveStartTime", Integer.valueOf(typedEntity.pushReceiveStartTime));
        values.put("pushReceiveEndTime", Integer.valueOf(typedEntity.pushReceiveEndTime));
        values.put("eliteExpireTime", Long.valueOf(typedEntity.eliteExpireTime));
        values.put("position_in_city", Long.valueOf(typedEntity.positionInCity));
        values.put("lookPerWeekCount", Integer.valueOf(typedEntity.lookPerWeekCount));
        // Booleans go in as Boolean objects, and they read back through the != 0 test in
        // loadFromCursor.
        values.put("searchBlockIsChanged", Boolean.valueOf(typedEntity.searchBlockIsChanged));
        values.put("newMatchesLikesCount", Integer.valueOf(typedEntity.newMatchesLikesCount));
        values.put("lookTotalCount", Integer.valueOf(typedEntity.lookTotalCount));
        values.put("newLikesCount", Integer.valueOf(typedEntity.newLikesCount));
        values.put("matchesLikesCount", Integer.valueOf(typedEntity.matchesLikesCount));
        values.put("emailSubscribeFlags", Integer.valueOf(typedEntity.emailSubscribeFlags));
        values.put("lookPerTodayCount", Integer.valueOf(typedEntity.lookPerTodayCount));
        values.put("isInvisible", Boolean.valueOf(typedEntity.isInvisible));
        values.put("lookPerMonthCount", Integer.valueOf(typedEntity.lookPerMonthCount));
        values.put("newMessagesCount", Integer.valueOf(typedEntity.newMessagesCount));
        values.put("mainBlockIsChanged", Boolean.valueOf(typedEntity.mainBlockIsChanged));
        values.put("pushNotifyFlags", Integer.valueOf(typedEntity.pushNotifyFlags));
        values.put("pushSoundFlags", Integer.valueOf(typedEntity.pushSoundFlags));
        values.put("likedMeCount", Integer.valueOf(typedEntity.likedMeCount));
        values.put("positionOnSite", Long.valueOf(typedEntity.positionOnSite));
        values.put("iLikeCount", Integer.valueOf(typedEntity.iLikeCount));
        values.put("settingsBlockIsChanged", Boolean.valueOf(typedEntity.settingsBlockIsChanged));
        values.put("isLiveUser", Boolean.valueOf(typedEntity.isLiveUser));
        values.put("emailNotifyFlags", Integer.valueOf(typedEntity.emailNotifyFlags));
    }

    /**
     * Binds every column to its parameter position, which columnIndices gives by column name.
     */
    @Override
    public void bindStatement(Model entity, SQLiteStatement stmt, Map<String, Integer> columnIndices) {
        if(this.superModelFiller != null) {
            this.superModelFiller.bindStatement(entity, stmt, columnIndices);
        }

        User typedEntity = (User)entity;
        // If a column name is missing from columnIndices, get returns null and unboxing it with
        // intValue throws NullPointerException.
        stmt.bindLong(((Integer)columnIndices.get("balance")).intValue(), typedEntity.balance);
        // bindLong is the integer binder used here, so int fields are widened to long, and values
        // keep their sign and size.
        stmt.bindLong(((Integer)columnIndices.get("pushReceiveStartTime")).intValue(), (long)typedEntity.pushReceiveStartTime);
        stmt.bindLong(((Integer)columnIndices.get("pushReceiveEndTime")).intValue(), (long)typedEntity.pushReceiveEndTime);
        stmt.bindLong(((Integer)columnIndices.get("eliteExpireTime")).intValue(), typedEntity.eliteExpireTime);
        stmt.bindLong(((Integer)columnIndices.get("position_in_city")).intValue(), typedEntity.positionInCity);
        stmt.bindLong(((Integer)columnIndices.get("lookPerWeekCount")).intValue(), (long)typedEntity.lookPerWeekCount);
        // Booleans are bound as 1L or 0L, which loadFromCursor turns back into true or false.
        stmt.bindLong(((Integer)columnIndices.get("searchBlockIsChanged")).intValue(), typedEntity.searchBlockIsChanged?1L:0L);
        stmt.bindLong(((Integer)columnIndices.get("newMatchesLikesCount")).intValue(), (long)typedEntity.newMatchesLikesCount);
        stmt.bindLong(((Integer)columnIndices.get("lookTotalCount")).intValue(), (long)typedEntity.lookTotalCount);
        stmt.bindLong(((Integer)columnIndices.get("newLikesCount")).intValue(), (long)typedEntity.newLikesCount);
        stmt.bindLong(((Integer)columnIndices.get("matchesLikesCount")).intValue(), (long)typedEntity.matchesLikesCount);
        stmt.bindLong(((Integer)columnIndices.get("emailSubscribeFlags")).intValue(), (long)typedEntity.emailSubscribeFlags);
        stmt.bindLong(((Integer)columnIndices.get("lookPerTodayCount")).intValue(), (long)typedEntity.lookPerTodayCount);
        stmt.bindLong(((Integer)columnIndices.get("isInvisible")).intValue(), typedEntity.isInvisible?1L:0L);
        stmt.bindLong(((Integer)columnIndices.get("lookPerMonthCount")).intValue(), (long)typedEntity.lookPerMonthCount);
        stmt.bindLong(((Integer)columnIndices.get("newMessagesCount")).intValue(), (long)typedEntity.newMessagesCount);
        stmt.bindLong(((Integer)columnIndices.get("mainBlockIsChanged")).intValue(), typedEntity.mainBlockIsChanged?1L:0L);
        stmt.bindLong(((Integer)columnIndices.get("pushNotifyFlags")).intValue(), (long)typedEntity.pushNotifyFlags);
        stmt.bindLong(((Integer)columnIndices.get("pushSoundFlags")).intValue(), (long)typedEntity.pushSoundFlags);
        stmt.bindLong(((Integer)columnIndices.get("likedMeCount")).intValue(), (long)typedEntity.likedMeCount);
        stmt.bindLong(((Integer)columnIndices.get("positionOnSite")).intValue(), typedEntity.positionOnSite);
        stmt.bindLong(((Integer)columnIndices.get("iLikeCount")).intValue(), (long)typedEntity.iLikeCount);
        stmt.bindLong(((Integer)columnIndices.get("settingsBlockIsChanged")).intValue(), typedEntity.settingsBlockIsChanged?1L:0L);
        stmt.bindLong(((Integer)columnIndices.get("isLiveUser")).intValue(), typedEntity.isLiveUser?1L:0L);
        stmt.bindLong(((Integer)columnIndices.get("emailNotifyFlags")).intValue(), (long)typedEntity.emailNotifyFlags);
    }
}
