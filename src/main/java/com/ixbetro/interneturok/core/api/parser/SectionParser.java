/*
 * Maps section JSON to a Section row, storing the "id" key as the integer _id and reading every
 * other column from the key with the same name.
 */
package com.ixbetro.interneturok.core.api.parser;

import android.content.ContentValues;

import com.ixbetro.interneturok.core.sqlite.Section;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionParser extends AbstractJsonParser {

    @Override
    protected Class<?> getModelClass() {
        return Section.class;
    }

    @Override
    protected void onBindContentValue(ContentValues values, String columnName, JSONObject json, String jsonField) throws JSONException {
        if (columnName.equals("_id")) {
            // This overwrites the null _id that parse puts first; a missing "id" throws and parse
            // returns null.
            values.put("_id", json.getInt("id"));
        } else super.onBindContentValue(values, columnName, json, jsonField);
    }
}
