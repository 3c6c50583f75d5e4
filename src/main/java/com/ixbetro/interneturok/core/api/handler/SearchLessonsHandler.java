/*
 * Stores a lesson search result as two tables: one SearchLesson row per record, and a
 * de-duplicated set of SearchSchedule rows, each tagged with its subject's id and name. Loading
 * reads the schedule table, so callers see the distinct schedules that the results fall into
 * rather than the lessons. The pre-update hook clears each base URI it receives.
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
import com.ixbetro.interneturok.core.api.parser.FeaturedLessonParser;
import com.ixbetro.interneturok.core.api.parser.JsonParser;
import com.ixbetro.interneturok.core.api.parser.ScheduleParser;
import com.ixbetro.interneturok.core.sqlite.SearchLesson;
import com.ixbetro.interneturok.core.sqlite.SearchSchedule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLessonsHandler extends AbstractSQLiteSyncHandler {
    private static final JsonParser<ContentValues> sParser = new FeaturedLessonParser();
    private static final JsonParser<ContentValues> sScheduleParser = new ScheduleParser();

    private static final Uri sLessonsUri = SQLiteUtils.getBaseUri(SearchLesson.class);
    private static final Uri sSchedulesUri = SQLiteUtils.getBaseUri(SearchSchedule.class);

    public SearchLessonsHandler(ContentResolver resolver) {
        super(resolver);
    }

    @Override
    public Cursor onLoadInBackground() {
        return getContentResolver().query(sSchedulesUri, null, null, null, null);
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

            // Lessons map one-to-one onto records, so the array length is the initial capacity;
            // schedules may collapse, so their list gets no size hint.
            List<ContentValues> bulkValues = new ArrayList<>(records.length());
            List<ContentValues> bulkScheduleValues = new ArrayList<>();

            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);

                final ContentValues value = sParser.parse(record);
                bulkValues.add(value);

                // Every record must contain both a "subject" and a "schedule" object; if either is
                // missing, an exception is thrown and the whole response is discarded.
                final JSONObject subject = record.getJSONObject("subject");
                final JSONObject schedule = record.getJSONObject("schedule");

                final ContentValues scheduleValues = sScheduleParser.parse(schedule);

                // Subject fields are added before the duplicate check, so two schedules that parse
                // identically but belong to different subjects stay separate rows.
                scheduleValues.put("subject_id", subject.getString("id"));
                scheduleValues.put("subject_name", subject.getString("name"));

                // ContentValues compares by its key-value contents, so a schedule already added
                // with the same fields is skipped. For example, three lessons sharing one schedule
                // and subject give three lesson rows but one schedule row.
                if (!bulkScheduleValues.contains(scheduleValues))
                    bulkScheduleValues.add(scheduleValues);
            }

            map.put(sSchedulesUri, bulkScheduleValues);
            map.put(sLessonsUri, bulkValues);
            return map;

        } catch (JSONException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }
        return null;
    }
}
