/*
 * Maps lesson JSON to a Lesson row and renames only "id" to _id. Unlike in FeaturedLessonParser,
 * every other column is read from a top-level key of the same name.
 */
package com.ixbetro.interneturok.core.api.parser;

import android.content.ContentValues;

import com.ixbetro.interneturok.core.sqlite.Lesson;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonParser extends AbstractJsonParser {

    @Override
    protected Class<?> getModelClass() {
        return Lesson.class;
    }

    @Override
    protected void onBindContentValue(ContentValues values, String columnName, JSONObject json, String jsonField) throws JSONException {

        if (columnName.equals("_id")) {
            // When this branch runs, a missing or non-numeric "id" throws and parse returns null.
            values.put("_id", json.getInt("id"));
        } else super.onBindContentValue(values, columnName, json, jsonField);
    }
}
