/*
 * Copies the persisted columns of a ChatMessage between the database and the model object.
 * loadFromCursor reads a query row into the model's fields, fillContentValues puts the same fields
 * into a ContentValues map, and bindStatement binds them into a prepared SQLiteStatement through a
 * column-name-to-index map. Each of the three first hands the model to superModelFiller when one
 * is set, then handles only the ChatMessage columns. All three methods cover the same set of
 * columns, so a column added to the model has to be added in each of them.
 */
package ru.beltabex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.beltabex.data.user.OtherUser;

public class ChatMessage$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model genericModel, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(genericModel, cursor);
        }

        // Column indexes are looked up by name in this list rather than assumed, so the reads
        // below do not depend on the order of columns in the query.
        List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

        ChatMessage model = (ChatMessage) genericModel;

        model.message = cursor.getString(columnsOrdered.indexOf("message"));
        model.mid = cursor.getLong(columnsOrdered.indexOf("mid"));
        model.timestamp = cursor.getLong(columnsOrdered.indexOf("timestamp"));
        model.date = cursor.getString(columnsOrdered.indexOf("date"));
        model.lastSendingTryTime = cursor.getLong(columnsOrdered.indexOf("lastSendingTryTime"));
        model.attachData = cursor.getString(columnsOrdered.indexOf("attachData"));
        model.type = cursor.getInt(columnsOrdered.indexOf("type"));
        // Booleans are stored as integers and any nonzero value reads as true, so 1 gives true and
        // 0 gives false.
        model.sent = (cursor.getInt(columnsOrdered.indexOf("sent")) != 0);
        model.sendInProgress = (cursor.getInt(columnsOrdered.indexOf("sendInProgress")) != 0);
        model.muid = cursor.getLong(columnsOrdered.indexOf("muid"));
        model.photoIdToUpload = cursor.getInt(columnsOrdered.indexOf("photoIdToUpload"));
        model.time = cursor.getString(columnsOrdered.indexOf("time"));

        // The otherUser column holds either a serialized value or a foreign-key id, depending on
        // how ModelHelper classifies OtherUser; the write paths in the two methods below check the
        // same condition, so reading and writing stay in step.
        if (ModelHelper.isSerializable(OtherUser.class)) {
            model.otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
        } else {
            // In this case the column holds the value that fillContentValues and bindStatement
            // write from getId, and ModelHelper turns it back into an OtherUser.
            model.otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
        }

        model.isRead = cursor.getInt(columnsOrdered.indexOf("isRead"));
        model.showRestrictions = (cursor.getInt(columnsOrdered.indexOf("showRestrictions")) != 0);

    }

    @Override
    public void fillContentValues(Model genericModel, ContentValues contentValues) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(genericModel, contentValues);
        }

        ChatMessage model = (ChatMessage) genericModel;

        // A null string is written as an explicit SQL NULL, so saving clears the column instead of
        // leaving it out of the map; date, attachData and time follow the same pattern.
        if (model.message != null) {
            contentValues.put("message", model.message.toString());
        } else {
            contentValues.putNull("message");
        }


        contentValues.put("mid", model.mid);
        contentValues.put("timestamp", model.timestamp);

        if (model.date != null) {
            contentValues.put("date", model.date.toString());
        } else {
            contentValues.putNull("date");
        }


        contentValues.put("lastSendingTryTime", model.lastSendingTryTime);

        if (model.attachData != null) {
            contentValues.put("attachData", model.attachData.toString());
        } else {
            contentValues.putNull("attachData");
        }


        contentValues.put("type", model.type);

        // ContentValues has a Boolean overload of put, so the flags go in as booleans here, while
        // bindStatement converts them to 1 or 0.
        contentValues.put("sent", model.sent);
        contentValues.put("sendInProgress", model.sendInProgress);

        contentValues.put("muid", model.muid);
        contentValues.put("photoIdToUpload", model.photoIdToUpload);

        if (model.time != null) {
            contentValues.put("time", model.time.toString());
        } else {
            contentValues.putNull("time");
        }


        if (model.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(contentValues, OtherUser.class, model.otherUser, "otherUser");
            } else {
                // Only the referenced row's id, as returned by getId, is stored as the foreign
                // key.
                contentValues.put("otherUser", model.otherUser.getId());
            }
        } else {
            contentValues.putNull("otherUser");
        }

        contentValues.put("isRead", model.isRead);
        contentValues.put("showRestrictions", model.showRestrictions);

    }

    @Override
    public void bindStatement(Model genericModel, SQLiteStatement statement, Map<String, Integer> columns) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(genericModel, statement, columns);
        }

        ChatMessage model = (ChatMessage) genericModel;

        // Unlike fillContentValues, a null string is not bound at all, so that parameter keeps
        // whatever the statement already held; date, attachData, time and a null otherUser behave
        // the same way.
        if (model.message != null) {
            statement.bindString(columns.get("message"), model.message.toString());
        }


        // columns maps each column name to its 1-based bind position; the looked-up Integer is
        // unboxed, so every name used here must be present in the map.
        statement.bindLong(columns.get("mid"), model.mid);
        statement.bindLong(columns.get("timestamp"), model.timestamp);

        if (model.date != null) {
            statement.bindString(columns.get("date"), model.date.toString());
        }


        statement.bindLong(columns.get("lastSendingTryTime"), model.lastSendingTryTime);

        if (model.attachData != null) {
            statement.bindString(columns.get("attachData"), model.attachData.toString());
        }


        statement.bindLong(columns.get("type"), model.type);

        // SQLiteStatement has no boolean bind, so flags are bound as 1 for true and 0 for false,
        // matching what loadFromCursor reads back.
        statement.bindLong(columns.get("sent"), model.sent ? 1 : 0);
        statement.bindLong(columns.get("sendInProgress"), model.sendInProgress ? 1 : 0);

        statement.bindLong(columns.get("muid"), model.muid);
        statement.bindLong(columns.get("photoIdToUpload"), model.photoIdToUpload);

        if (model.time != null) {
            statement.bindString(columns.get("time"), model.time.toString());
        }


        if (model.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(statement, columns, OtherUser.class, model.otherUser, "otherUser");
            } else {
                statement.bindLong(columns.get("otherUser"), model.otherUser.getId());
            }
        }

        statement.bindLong(columns.get("isRead"), model.isRead);
        statement.bindLong(columns.get("showRestrictions"), model.showRestrictions ? 1 : 0);
    }

}
