/*
 * Copies the persisted columns of a Photo between the database and the model. loadFromCursor reads
 * a query row into mUrl, id, user and otherUser, fillContentValues puts them into a ContentValues
 * map, and bindStatement binds them into a prepared statement through a column-name-to-index map.
 * Each method first delegates to superModelFiller when one is set. user and otherUser are handled
 * independently, so a row may refer to either, both or neither.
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
import ru.beltabex.data.user.User;

public class Photo$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model genericModel, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(genericModel, cursor);
        }

        // Indexes are found by column name, so the order of columns in the query does not matter.
        List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

        Photo model = (Photo) genericModel;

        model.mUrl = cursor.getString(columnsOrdered.indexOf("mUrl"));

        // id is read as an int here but bound with bindLong below; an int widens to long without
        // change.
        model.id = cursor.getInt(columnsOrdered.indexOf("id"));

        // Whether user is stored as a serialized value or as a foreign-key id depends on how
        // ModelHelper classifies User; the write paths below check the same condition, so they
        // match this read.
        if (ModelHelper.isSerializable(User.class)) {
            model.user = (User) ModelHelper.getSerializable(cursor, User.class, columnsOrdered.indexOf("user"));
        } else {
            model.user = (User) ModelHelper.getModel(cursor, User.class, columnsOrdered.indexOf("user"));
        }


        if (ModelHelper.isSerializable(OtherUser.class)) {
            model.otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
        } else {
            model.otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
        }

    }

    @Override
    public void fillContentValues(Model genericModel, ContentValues contentValues) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(genericModel, contentValues);
        }

        Photo model = (Photo) genericModel;

        // A null URL becomes an explicit SQL NULL, so saving clears the column.
        if (model.mUrl != null) {
            contentValues.put("mUrl", model.mUrl.toString());
        } else {
            contentValues.putNull("mUrl");
        }


        contentValues.put("id", model.id);

        // A null user writes NULL; otherwise the non-serializable path stores the value getId
        // returns as the reference, and otherUser below works the same way.
        if (model.user != null) {
            if (ModelHelper.isSerializable(User.class)) {
                ModelHelper.setSerializable(contentValues, User.class, model.user, "user");
            } else {
                contentValues.put("user", model.user.getId());
            }
        } else {
            contentValues.putNull("user");
        }


        if (model.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(contentValues, OtherUser.class, model.otherUser, "otherUser");
            } else {
                contentValues.put("otherUser", model.otherUser.getId());
            }
        } else {
            contentValues.putNull("otherUser");
        }

    }

    @Override
    public void bindStatement(Model genericModel, SQLiteStatement statement, Map<String, Integer> columns) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(genericModel, statement, columns);
        }

        Photo model = (Photo) genericModel;

        // Here a null URL, user or otherUser is not bound, so those parameters keep whatever the
        // statement already held instead of being set to NULL.
        if (model.mUrl != null) {
            statement.bindString(columns.get("mUrl"), model.mUrl.toString());
        }


        statement.bindLong(columns.get("id"), model.id);

        if (model.user != null) {
            if (ModelHelper.isSerializable(User.class)) {
                ModelHelper.setSerializable(statement, columns, User.class, model.user, "user");
            } else {
                statement.bindLong(columns.get("user"), model.user.getId());
            }
        }

        if (model.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(statement, columns, OtherUser.class, model.otherUser, "otherUser");
            } else {
                statement.bindLong(columns.get("otherUser"), model.otherUser.getId());
            }
        }
    }

}
