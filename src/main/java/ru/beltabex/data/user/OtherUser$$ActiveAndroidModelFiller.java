/*
 * Copies OtherUser's persisted fields between SQLite and the object in three directions.
 * loadFromCursor reads a query row into the fields, fillContentValues writes them into
 * ContentValues, and bindStatement binds them to a compiled statement. Each method first hands off
 * to superModelFiller when one is set, so inherited columns are handled before this class's
 * eleven. The same column names appear in all three methods and in OtherUser's @Column
 * annotations, so adding or renaming a column means editing all four places.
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

public class OtherUser$$ActiveAndroidModelFiller extends ModelFiller {
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if(this.superModelFiller != null) {
            this.superModelFiller.loadFromCursor(entity, cursor);
        }

        // Columns are found by name, so the query's column order does not matter; the list is
        // built once per row and each field does its own indexOf lookup.
        List columnsOrdered = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        OtherUser typedEntity = (OtherUser)entity;
        typedEntity.usrLike = cursor.getInt(columnsOrdered.indexOf("usrLike"));
        // Booleans are held as integers, and any nonzero value reads as true, so both 1 and 2 give
        // true.
        typedEntity.isFavourite = cursor.getInt(columnsOrdered.indexOf("isFavourite")) != 0;
        typedEntity.lastMessageType = cursor.getInt(columnsOrdered.indexOf("lastMessageType"));
        typedEntity.inMessageCount = cursor.getInt(columnsOrdered.indexOf("inMessageCount"));
        typedEntity.deleted = cursor.getInt(columnsOrdered.indexOf("deleted"));
        typedEntity.lastMessageTime = cursor.getLong(columnsOrdered.indexOf("lastMessageTime"));
        typedEntity.lastMessage = cursor.getString(columnsOrdered.indexOf("lastMessage"));
        // The ownLike column feeds the voted field; the names differ, so pair them by this line
        // rather than by name.
        typedEntity.voted = cursor.getString(columnsOrdered.indexOf("ownLike"));
        typedEntity.isDeleted = cursor.getInt(columnsOrdered.indexOf("isDeleted")) != 0;
        typedEntity.isBlocked= cursor.getInt(columnsOrdered.indexOf("isBlocked")) != 0;
        typedEntity.outMessageCount = cursor.getInt(columnsOrdered.indexOf("outMessageCount"));
    }

    /**
     * Puts each column under its name for an insert or update; the superclass's keys go in first.
     */
    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if(this.superModelFiller != null) {
            this.superModelFiller.fillContentValues(entity, values);
        }

        OtherUser typedEntity = (OtherUser)entity;
        values.put("usrLike", Integer.valueOf(typedEntity.usrLike));
        values.put("isFavourite", Boolean.valueOf(typedEntity.isFavourite));
        values.put("lastMessageType", Integer.valueOf(typedEntity.lastMessageType));
        values.put("inMessageCount", Integer.valueOf(typedEntity.inMessageCount));
        values.put("deleted", Integer.valueOf(typedEntity.deleted));
        values.put("lastMessageTime", Long.valueOf(typedEntity.lastMessageTime));
        // A null lastMessage is written as SQL NULL, so the lastMessage key is present in the
        // values whether or not the field is set.
        if(typedEntity.lastMessage != null) {
            values.put("lastMessage", typedEntity.lastMessage.toString());
        } else {
            values.putNull("lastMessage");
        }

        if(typedEntity.voted != null) {
            values.put("ownLike", typedEntity.voted.toString());
        } else {
            values.putNull("ownLike");
        }

        values.put("isDeleted", Boolean.valueOf(typedEntity.isDeleted));
        values.put("isBlocked", Boolean.valueOf(typedEntity.isBlocked));
        values.put("outMessageCount", Integer.valueOf(typedEntity.outMessageCount));
    }

    /**
     * Binds the same eleven columns to the statement, using columnIndices to turn each column name
     * into a parameter position; booleans become 1 or 0.
     */
    @Override
    public void bindStatement(Model entity, SQLiteStatement stmt, Map<String, Integer> columnIndices) {
        if(this.superModelFiller != null) {
            this.superModelFiller.bindStatement(entity, stmt, columnIndices);
        }

        OtherUser typedEntity = (OtherUser)entity;
        stmt.bindLong(((Integer)columnIndices.get("usrLike")).intValue(), (long)typedEntity.usrLike);
        stmt.bindLong(((Integer)columnIndices.get("isFavourite")).intValue(), typedEntity.isFavourite?1L:0L);
        stmt.bindLong(((Integer)columnIndices.get("lastMessageType")).intValue(), (long)typedEntity.lastMessageType);
        stmt.bindLong(((Integer)columnIndices.get("inMessageCount")).intValue(), (long)typedEntity.inMessageCount);
        stmt.bindLong(((Integer)columnIndices.get("deleted")).intValue(), (long)typedEntity.deleted);
        stmt.bindLong(((Integer)columnIndices.get("lastMessageTime")).intValue(), typedEntity.lastMessageTime);
        // Unlike fillContentValues, a null string here binds nothing, so that parameter gets no
        // value from this method.
        if(typedEntity.lastMessage != null) {
            stmt.bindString(((Integer)columnIndices.get("lastMessage")).intValue(), typedEntity.lastMessage.toString());
        }

        if(typedEntity.voted != null) {
            stmt.bindString(((Integer)columnIndices.get("ownLike")).intValue(), typedEntity.voted.toString());
        }

        stmt.bindLong(((Integer)columnIndices.get("isDeleted")).intValue(), typedEntity.isDeleted?1L:0L);
        stmt.bindLong(((Integer)columnIndices.get("isBlocked")).intValue(), typedEntity.isBlocked?1L:0L);
        stmt.bindLong(((Integer)columnIndices.get("outMessageCount")).intValue(), (long)typedEntity.outMessageCount);
    }
}
