/*
 * Turns a single-lesson JSON response into one row for the LessonInfo table and reads cached rows
 * back through the content resolver. Loading queries the URI given to the constructor, while
 * parsed output is keyed by the URI SQLiteUtils derives from LessonInfo. The pre-update hook
 * deletes every row under the base URI it is handed, and parse failures are logged and yield null.
 */
package com.ixbetro.interneturok.core.api.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.rest.handler.AbstractSQLiteSyncHandler;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.utils.IOUtils;
import com.ixbetro.interneturok.core.api.parser.JsonParser;
import com.ixbetro.interneturok.core.api.parser.LessonInfoParser;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonInfoHandler extends AbstractSQLiteSyncHandler {
    private static final JsonParser<ContentValues> sLessonParser = new LessonInfoParser();

    private final Uri mContentUri;

    public LessonInfoHandler(ContentResolver resolver, Uri contentUri) {
        super(resolver);
        mContentUri = contentUri;
    }

    @Override
    public Cursor onLoadInBackground() {
        // A null projection, selection and sort order return every column of every row at the
        // constructor's URI.
        return getContentResolver().query(mContentUri, null, null, null, null);
    }

    @Override
    protected void onBeforeUpdateInBackground(Uri baseUri, ContentValues[] values) {
        getContentResolver().delete(baseUri, null, null);
    }

    @Override
    protected Map<Uri, List<ContentValues>> onParseInBackground(InputStream in) {
        JSONObject record;
        try {
            // The payload must be an object holding a "record" object; a missing key throws
            // JSONException, which is caught below.
            record = new JSONObject(IOUtils.toString(in)).getJSONObject("record");
            Map<Uri, List<ContentValues>> map = new HashMap<>();
            final ContentValues value = sLessonParser.parse(record);
            List<ContentValues> bulkValues = new ArrayList<>();
            bulkValues.add(value);
            // The list holds exactly one row, since the response describes a single lesson.
            map.put(SQLiteUtils.getBaseUri(LessonInfo.class), bulkValues);
            return map;
        } catch (JSONException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }

        return null;
    }
}
