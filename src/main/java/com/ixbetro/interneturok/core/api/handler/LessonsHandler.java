/*
 * Parses a "records" array of lessons into rows that are stored and read under one content URI
 * supplied by the caller. onParseInBackground runs each array element through FeaturedLessonParser
 * in order and returns them as a single batch keyed by that URI. The pre-update hook empties
 * whatever base URI it receives, and loading queries the same URI without a filter.
 */
package com.ixbetro.interneturok.core.api.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.rest.handler.AbstractSQLiteSyncHandler;
import com.jaltatra.dk.utils.IOUtils;
import com.ixbetro.interneturok.core.api.parser.FeaturedLessonParser;
import com.ixbetro.interneturok.core.api.parser.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonsHandler extends AbstractSQLiteSyncHandler {
    private static final JsonParser<ContentValues> sParser = new FeaturedLessonParser();

    private final Uri mContentUri;

    public LessonsHandler(ContentResolver resolver, Uri contentUri) {
        super(resolver);
        mContentUri = contentUri;
    }

    @Override
    public Cursor onLoadInBackground() {
        return getContentResolver().query(mContentUri, null, null, null, null);
    }

    @Override
    protected void onBeforeUpdateInBackground(Uri baseUri, ContentValues[] values) {
        getContentResolver().delete(baseUri, null, null);
    }

    @Override
    protected Map<Uri, List<ContentValues>> onParseInBackground(InputStream in) {
        JSONArray records;
        try {
            records = new JSONObject(IOUtils.toString(in)).getJSONArray("records");
            // The list is sized to the array length because each record yields exactly one row;
            // for example, three records give three rows.
            List<ContentValues> bulkValues = new ArrayList<>(records.length());
            for (int i = 0; i < records.length(); i++) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // batch rather than skipping that element.
                final ContentValues value = sParser.parse(records.getJSONObject(i));
                bulkValues.add(value);
            }

            Map<Uri, List<ContentValues>> map = new HashMap<>();
            map.put(mContentUri, bulkValues);

            return map;
        } catch (JSONException e) {
            // On a JSON or read error the method logs and falls through to return null, so no
            // partial batch is produced.
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }

        return null;
    }
}
