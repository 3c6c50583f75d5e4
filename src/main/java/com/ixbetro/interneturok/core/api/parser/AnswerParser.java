/*
 * Maps Answer JSON with the base rules unchanged: each column is read from the key of the same
 * name, and _id stays null unless the JSON has an _id key.
 */
package com.ixbetro.interneturok.core.api.parser;

import android.content.ContentValues;

import com.ixbetro.interneturok.core.sqlite.Answer;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerParser extends AbstractJsonParser {
    @Override
    protected Class<?> getModelClass() {
        return Answer.class;
    }

    @Override
    protected void onBindContentValue(ContentValues values, String columnName, JSONObject json, String jsonField) throws JSONException {
        super.onBindContentValue(values, columnName, json, jsonField);
    }
}
