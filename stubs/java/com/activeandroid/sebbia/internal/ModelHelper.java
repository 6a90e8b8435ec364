/*
 * Stand-in for ActiveAndroid (sebbia fork), which no registry serves: helpers the generated
 * fillers call. No type serializers are registered, so a model reference is stored as its row id.
 */
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public final class ModelHelper {

    public static boolean isSerializable(Class<?> type) {
        return false;
    }

    public static Object getSerializable(Cursor cursor, Class<?> type, int index) {
        throw new UnsupportedOperationException("No serializer for " + type);
    }

    public static void setSerializable(ContentValues values, Class<?> type, Object value, String column) {
        throw new UnsupportedOperationException("No serializer for " + type);
    }

    public static void setSerializable(SQLiteStatement statement, Map<String, Integer> columns, Class<?> type,
                                       Object value, String column) {
        throw new UnsupportedOperationException("No serializer for " + type);
    }

    /**
     * Loads the referenced row; null when the column is NULL or the row is gone.
     */
    @SuppressWarnings("unchecked")
    public static Model getModel(Cursor cursor, Class<?> type, int index) {
        return cursor.isNull(index) ? null : Model.load((Class<? extends Model>) type, cursor.getLong(index));
    }
}
