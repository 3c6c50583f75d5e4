/*
 * Flattens a featured-lesson JSON object into a Lesson row. The id and the nested subject,
 * schedule and section objects become flat columns, and every other column falls back to the
 * top-level key of the same name.
 */
package com.ixbetro.interneturok.core.api.parser;

import android.content.ContentValues;

import com.ixbetro.interneturok.core.sqlite.Lesson;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedLessonParser extends AbstractJsonParser {
    @Override
    protected Class<?> getModelClass() {
        return Lesson.class;
    }

    @Override
    protected void onBindContentValue(ContentValues values, String columnName, JSONObject json, String jsonField) throws JSONException {
        // Only columns that the Lesson model declares reach this method, so a branch here has no
        // effect unless Lesson has that column.
        if (columnName.equals("_id")) {
            values.put("_id", json.getInt("id"));
        } else if (columnName.equals("subject_id")) {
            // Example: {"subject":{"id":3,"name":"Algebra"}} gives subject_id 3 and subject_name
            // "Algebra". A missing subject object or key throws, and parse then returns null for
            // the whole lesson.
            values.put("subject_id", json.getJSONObject("subject").getInt("id"));
        } else if (columnName.equals("subject_name")) {
            values.put("subject_name", json.getJSONObject("subject").getString("name"));
        } else if (columnName.equals("schedule_id")) {
            values.put("schedule_id", json.getJSONObject("schedule").getInt("id"));
        } else if (columnName.equals("schedule_name")) {
            values.put("schedule_name", json.getJSONObject("schedule").getString("name"));
        } else if (columnName.equals("schedule_class")) {
            // The class number comes from the "class" key inside the schedule object.
            values.put("schedule_class", json.getJSONObject("schedule").getInt("class"));
        } else if (columnName.equals("section_id")) {
            values.put("section_id", json.getJSONObject("section").getInt("id"));
        } else if (columnName.equals("section_name")) {
            values.put("section_name", json.getJSONObject("section").getString("name"));
        } else {
            super.onBindContentValue(values, columnName, json, jsonField);
        }
    }
}
