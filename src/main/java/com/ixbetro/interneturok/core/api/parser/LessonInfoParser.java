/*
 * Builds a LessonInfo row from lesson JSON. The id comes from "id", the video address from the
 * nested player object, and lastmod directly from its key, while other columns use the base lookup
 * by name.
 */
package com.ixbetro.interneturok.core.api.parser;

import android.content.ContentValues;

import com.ixbetro.interneturok.core.sqlite.LessonInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonInfoParser extends AbstractJsonParser {

    @Override
    protected Class<?> getModelClass() {
        return LessonInfo.class;
    }

    @Override
    protected void onBindContentValue(ContentValues values, String columnName, JSONObject json, String jsonField) throws JSONException {

        if (columnName.equals("_id")) {
            values.put("_id", json.getInt("id"));
        } else if (columnName.equals("url")) {
            // Only the first source is used. A missing player, video or sources key, or an empty
            // sources array, throws and makes parse return null.
            String url = json.getJSONObject("player").getJSONObject("video").getJSONArray("sources").getJSONObject(0).getString("url");
            values.put("url", url);
            // The same address fills both url and remotepath.
            values.put("remotepath", url);
        } else if (columnName.equals("lastmod")) {
            String lastmod = json.getString("lastmod");
            values.put("lastmod", lastmod);
        } else super.onBindContentValue(values, columnName, json, jsonField);
    }
}
