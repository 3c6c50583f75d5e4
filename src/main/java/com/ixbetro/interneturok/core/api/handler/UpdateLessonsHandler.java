/*
 * Flags saved lessons whose server copy has changed. The response is a bare JSON array of objects
 * with "id" and "lastmod". For each one, the stored lastmod is looked up in SavedLessonInfo, and
 * when the two differ the row's needupdate column is set to 1. All writes happen during parsing,
 * so the method returns null and loading yields no cursor.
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
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLessonsHandler extends AbstractSQLiteSyncHandler {
    private static final Uri sSavedLessonsUri = SQLiteUtils.getBaseUri(SavedLessonInfo.class);

    public UpdateLessonsHandler(ContentResolver resolver) {
        super(resolver);
    }

    @Override
    public Cursor onLoadInBackground() {
        return null;
    }

    @Override
    protected Map<Uri, List<ContentValues>> onParseInBackground(InputStream in) {
        JSONArray records;
        try {
            records = new JSONArray(IOUtils.toString(in));
            // A single ContentValues is built once and reused for every update, since only
            // needupdate is set.
            ContentValues needUpdate = new ContentValues();
            needUpdate.put("needupdate", 1);
            for (int i = 0; i < records.length(); i++) {
                JSONObject object = records.getJSONObject(i);

                final Cursor lesson = getContentResolver().query(sSavedLessonsUri, new String[]{"lastmod"}, "_id=?",
                        new String[]{object.getString("id")}, null);


                String lastmod = null;
                // With no saved row for the id, lastmod stays null, the comparison below is
                // unequal, and the update then matches no rows.
                if (lesson.moveToFirst())
                    lastmod = lesson.getString(0);

                lesson.close();

                // The comparison is exact string equality; for example, a server value that
                // differs from the stored one by any character marks the row, while an identical
                // string leaves it untouched.
                if (!object.getString("lastmod").equals(lastmod)) {
                    getContentResolver().update(sSavedLessonsUri, needUpdate, "_id=?", new String[]{object.getString("id")});
                }
            }
        } catch (JSONException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }
        return null;
    }
}
