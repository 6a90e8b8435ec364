/*
 * Stand-in for ActiveAndroid (sebbia fork), which no registry serves: the base of every stored
 * model. The row id lives in the column named by @Table(id).
 */
package com.activeandroid.sebbia;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.sebbia.query.Select;

import java.util.List;

public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row on the first save and updates it afterwards. A unique conflict resolved by
     * REPLACE gives the row a new id.
     */
    public final void save() {
        ContentValues values = new ContentValues();
        ActiveAndroid.getFiller(getClass()).fillContentValues(this, values);
        String table = ActiveAndroid.getTableName(getClass());
        if (mId == null) {
            // insertOrThrow throws on a failed insert, while ActiveAndroid's insert would store -1
            // as the id.
            mId = ActiveAndroid.getDatabase(getClass()).insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.getDatabase(getClass()).update(table, values,
                    ActiveAndroid.getIdName(getClass()) + " = ?", new String[]{String.valueOf(mId)});
        }
    }

    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(ActiveAndroid.getIdName(getClass())));
        ActiveAndroid.getFiller(getClass()).loadFromCursor(this, cursor);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(ActiveAndroid.getIdName(type) + " = ?", id).executeSingle();
    }

    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }
}
