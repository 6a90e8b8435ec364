/*
 * Stand-in for ActiveAndroid (sebbia fork), which no registry serves: DELETE on one model table.
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Delete {

    public <T extends Model> Select.From<T> from(Class<T> type) {
        return new Select.From<T>(type, "DELETE FROM ");
    }
}
