/*
 * Stand-in for ActiveAndroid (sebbia fork), which no registry serves: the base of the generated
 * *$$ActiveAndroidModelFiller classes.
 */
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public abstract class ModelFiller {

    /**
     * The filler of the model's superclass, or null.
     */
    public ModelFiller superModelFiller;

    public abstract void loadFromCursor(Model model, Cursor cursor);

    public abstract void fillContentValues(Model model, ContentValues contentValues);

    public abstract void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columns);
}
