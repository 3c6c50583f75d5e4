/*
 * Maps subject JSON to a Subject row, storing the "id" key as the integer _id and reading every
 * other column from the key with the same name.
 */
package com.ixbetro.interneturok.core.api.parser;

import android.content.ContentValues;

import com.ixbetro.interneturok.core.sqlite.Subject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Парсер предметов
 */
public class SubjectParser extends AbstractJsonParser {

    @Override
    protected Class<?> getModelClass() {
        return Subject.class;
    }

    @Override
    protected void onBindContentValue(ContentValues values, String columnName, JSONObject json, String jsonField) throws JSONException {
        if (columnName.equals("_id")) {
            // Example: {"id":4} gives _id 4 in place of the null set by parse; a missing "id"
            // throws and parse returns null.
            values.put("_id", json.getInt("id"));
        } else super.onBindContentValue(values, columnName, json, jsonField);
    }
}
