/*
 * Stand-in for ActiveAndroid (sebbia fork), which no registry serves: a small ORM over Android
 * SQLite. Tables are created from the @Table/@Column annotations the first time a model class is
 * used; rows are read and written through the generated *$$ActiveAndroidModelFiller classes.
 */
package com.activeandroid.sebbia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ActiveAndroid {

    private static final String TAG = "ActiveAndroid";

    private static SQLiteOpenHelper helper;

    private static boolean loggingEnabled = false;

    private static final Map<Class<?>, ModelFiller> fillers = new HashMap<Class<?>, ModelFiller>();

    private static final List<Class<?>> createdTables = new ArrayList<Class<?>>();

    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
        }
        // The name and version are fixed, while ActiveAndroid reads them from the manifest's
        // AA_DB_NAME and AA_DB_VERSION meta-data. The empty onUpgrade runs none of the migration
        // scripts that ActiveAndroid applies from assets.
        helper = new SQLiteOpenHelper(context, "Application.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        createdTables.clear();
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    static void log(String message) {
        if (loggingEnabled) {
            Log.v(TAG, message);
        }
    }

    /**
     * The database with the table of the given model class (and of the models it references).
     */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        createTable(db, type);
        return db;
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    public static String getIdName(Class<?> type) {
        return type.getAnnotation(Table.class).id();
    }

    /**
     * Column fields of the class and its superclasses, by column name.
     */
    public static Map<String, Field> getColumns(Class<?> type) {
        Map<String, Field> columns = new LinkedHashMap<String, Field>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !Modifier.isStatic(field.getModifiers())) {
                    columns.put(column.name(), field);
                }
            }
        }
        return columns;
    }

    @SuppressWarnings("unchecked")
    private static void createTable(SQLiteDatabase db, Class<? extends Model> type) {
        if (createdTables.contains(type)) {
            return;
        }
        createdTables.add(type);
        String table = getTableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
                .append(getIdName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        Map<String, Column.ConflictAction> groupActions = new HashMap<String, Column.ConflictAction>();
        List<String> indexes = new ArrayList<String>();
        for (Map.Entry<String, Field> entry : getColumns(type).entrySet()) {
            String name = entry.getKey();
            Class<?> fieldType = entry.getValue().getType();
            Column column = entry.getValue().getAnnotation(Column.class);
            sql.append(", ").append(name).append(' ').append(sqlType(fieldType));
            if (Model.class.isAssignableFrom(fieldType)) {
                createTable(db, (Class<? extends Model>) fieldType);
                sql.append(" REFERENCES ").append(getTableName(fieldType)).append('(')
                        .append(getIdName(fieldType)).append(") ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' '));
            }
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            for (int i = 0; i < column.uniqueGroups().length; i++) {
                String group = column.uniqueGroups()[i];
                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<String>());
                }
                groups.get(group).add(name);
                if (i < column.onUniqueConflicts().length) {
                    groupActions.put(group, column.onUniqueConflicts()[i]);
                }
            }
            if (column.index()) {
                indexes.add("CREATE INDEX IF NOT EXISTS index_" + table + "_" + name + " ON " + table + "(" + name + ")");
            }
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            Column.ConflictAction action = groupActions.get(group.getKey());
            sql.append(", UNIQUE (").append(android.text.TextUtils.join(", ", group.getValue())).append(") ON CONFLICT ")
                    .append(action != null ? action.name() : Column.ConflictAction.FAIL.name());
        }
        sql.append(')');
        log(sql.toString());
        db.execSQL(sql.toString());
        for (String index : indexes) {
            db.execSQL(index);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        // char, Character and byte[] also land here, while ActiveAndroid stores them as TEXT and
        // BLOB.
        return "INTEGER";
    }

    /**
     * The generated filler of the class, chained to its superclass's filler; null when the class
     * has none.
     */
    public static synchronized ModelFiller getFiller(Class<?> type) {
        if (type == null || type == Model.class || type == Object.class) {
            return null;
        }
        if (!fillers.containsKey(type)) {
            ModelFiller filler = null;
            try {
                filler = (ModelFiller) Class.forName(type.getName() + "$$ActiveAndroidModelFiller").newInstance();
                filler.superModelFiller = getFiller(type.getSuperclass());
            } catch (Exception e) {
                Log.e(TAG, "No filler for " + type, e);
            }
            fillers.put(type, filler);
        }
        return fillers.get(type);
    }
}
