/*
 * Stand-in for ActiveAndroid (sebbia fork), which no registry serves: SELECT * queries on one
 * model table, with the where clause's values bound as arguments.
 */
package com.activeandroid.sebbia.query;

import android.database.Cursor;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.Model;

import java.util.ArrayList;
import java.util.List;

public final class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type, "SELECT * FROM ");
    }

    public static class From<T extends Model> {

        final Class<T> type;
        private final String verb;
        String where;
        String[] arguments = new String[0];
        private String orderBy;
        private String limit;

        From(Class<T> type, String verb) {
            this.type = type;
            this.verb = verb;
        }

        public From<T> where(String clause, Object... args) {
            where = clause;
            arguments = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                arguments[i] = arg instanceof Model ? String.valueOf(((Model) arg).getId())
                        : arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
            }
            return this;
        }

        public From<T> orderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public From<T> limit(int limit) {
            this.limit = String.valueOf(limit);
            return this;
        }

        String toSql() {
            return verb + ActiveAndroid.getTableName(type) + (where != null ? " WHERE " + where : "")
                    + (orderBy != null ? " ORDER BY " + orderBy : "") + (limit != null ? " LIMIT " + limit : "");
        }

        /**
         * Deletes the matching rows when built from Delete; otherwise returns them.
         */
        public List<T> execute() {
            List<T> result = new ArrayList<T>();
            if (verb.startsWith("DELETE")) {
                ActiveAndroid.getDatabase(type).execSQL(toSql(), arguments);
                // A delete gives an empty list here, while ActiveAndroid returns null.
                return result;
            }
            Cursor cursor = ActiveAndroid.getDatabase(type).rawQuery(toSql(), arguments);
            try {
                while (cursor.moveToNext()) {
                    // Each row gets a fresh instance, while ActiveAndroid hands back its cached
                    // object for an id it has already loaded.
                    T model = type.newInstance();
                    model.loadFromCursor(cursor);
                    result.add(model);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                cursor.close();
            }
            return result;
        }

        public T executeSingle() {
            limit(1);
            List<T> result = execute();
            return result.isEmpty() ? null : result.get(0);
        }
    }
}
