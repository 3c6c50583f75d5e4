/*
 * Parses a "records" array of subjects, each with a nested "schedules" array, into Subject rows
 * plus Schedule rows that carry their subject's id and name. Both lists are returned in one map,
 * keyed by the base URIs derived from the Subject and Schedule classes. Loading reads all
 * subjects, and the pre-update hook deletes every row under whichever base URI it receives.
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
import com.ixbetro.interneturok.core.api.parser.ScheduleParser;
import com.ixbetro.interneturok.core.api.parser.SubjectParser;
import com.ixbetro.interneturok.core.sqlite.Schedule;
import com.ixbetro.interneturok.core.sqlite.Subject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectsHandler extends AbstractSQLiteSyncHandler {
    private static final JsonParser<ContentValues> sSubjectParser = new SubjectParser();
    private static final JsonParser<ContentValues> sScheduleParser = new ScheduleParser();

    private static final Uri sSubjectsUri = SQLiteUtils.getBaseUri(Subject.class);
    private static final Uri sSchedulesUri = SQLiteUtils.getBaseUri(Schedule.class);

    public SubjectsHandler(ContentResolver resolver) {
        super(resolver);
    }

    @Override
    public Cursor onLoadInBackground() {
        return getContentResolver().query(sSubjectsUri, null, null, null, null);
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

            Map<Uri, List<ContentValues>> map = new HashMap<>();

            List<ContentValues> bulkSubjectValues = new ArrayList<>();

            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);

                final ContentValues subjectValues = sSubjectParser.parse(record);
                bulkSubjectValues.add(subjectValues);

                // The schedule list is created lazily on the first subject. An empty "records"
                // array yields a map with only an empty subject list.
                List<ContentValues> bulkScheduleValues = map.get(sSchedulesUri);
                if (bulkScheduleValues == null) {
                    bulkScheduleValues = new ArrayList<>();
                    map.put(sSchedulesUri, bulkScheduleValues);
                }

                // A subject without a "schedules" array throws JSONException, which drops the
                // whole response rather than only that subject.
                JSONArray schedules = record.getJSONArray("schedules");

                for (int j = 0; j < schedules.length(); j++) {
                    final ContentValues scheduleValues = sScheduleParser.parse(schedules.getJSONObject(j));
                    // The link fields are read back from the parsed subject values, so they hold
                    // whatever _id and name SubjectParser produced, converted to strings.
                    scheduleValues.put("subject_id", subjectValues.getAsString("_id"));
                    scheduleValues.put("subject_name", subjectValues.getAsString("name"));
                    // All subjects' schedules accumulate in one list; for example, two subjects
                    // with three schedules each give two subject rows and six schedule rows.
                    bulkScheduleValues.add(scheduleValues);
                }
            }

            map.put(SQLiteUtils.getBaseUri(Subject.class), bulkSubjectValues);

            return map;
        } catch (JSONException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }

        return null;
    }
}
