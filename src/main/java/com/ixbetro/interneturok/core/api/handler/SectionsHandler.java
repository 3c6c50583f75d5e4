/*
 * Parses one schedule's sections and their nested lessons into Section and Lesson rows, copying
 * subject, section and schedule details onto each lesson row. The schedule id given to the
 * constructor filters both loading and deletion, so a refresh deletes only that schedule's rows in
 * whichever table the hook receives. SectionsLessonsHandler reuses this parsing and deletion and
 * changes only what is loaded.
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
import com.ixbetro.interneturok.core.api.parser.LessonParser;
import com.ixbetro.interneturok.core.api.parser.SubjectParser;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.Section;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionsHandler extends AbstractSQLiteSyncHandler {
    private static final JsonParser<ContentValues> sSectionParser = new SubjectParser();
    private static final JsonParser<ContentValues> sLessonParser = new LessonParser();

    private static final Uri sSectionsUri = SQLiteUtils.getBaseUri(Section.class);
    private static final Uri sLessonsUri = SQLiteUtils.getBaseUri(Lesson.class);

    /**
     * Rows are written with the response's own "id" as schedule_id, while this value filters load
     * and delete, so the two must match for old rows to be replaced.
     */
    private final int mScheduleId;

    public SectionsHandler(ContentResolver resolver, int scheduleId) {
        super(resolver);
        mScheduleId = scheduleId;
    }

    @Override
    public Cursor onLoadInBackground() {
        return getContentResolver().query(sSectionsUri, null, "schedule_id=?", new String[]{Integer.toString(mScheduleId)}, null);
    }

    @Override
    protected void onBeforeUpdateInBackground(Uri baseUri, ContentValues[] values) {
        // The same schedule_id filter is applied to any base URI, which works because both section
        // and lesson rows are given a schedule_id column.
        getContentResolver().delete(baseUri, "schedule_id=?", new String[]{Integer.toString(mScheduleId)});
    }

    @Override
    protected Map<Uri, List<ContentValues>> onParseInBackground(InputStream in) {
        JSONObject record;
        try {
            record = new JSONObject(IOUtils.toString(in)).getJSONObject("record");
            final JSONArray sections = record.getJSONArray("sections");

            Map<Uri, List<ContentValues>> map = new HashMap<>();

            List<ContentValues> bulkSectionValues = new ArrayList<>();

            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);

                final ContentValues sectionValues = sSectionParser.parse(section);

                // subject_id and schedule_id are stored as integers here and read back as strings
                // for the lesson rows below.
                sectionValues.put("subject_id", record.getJSONObject("subject").getInt("id"));
                sectionValues.put("schedule_id", record.getInt("id"));

                bulkSectionValues.add(sectionValues);

                // The lesson list is created on the first section only. With an empty "sections"
                // array, the map holds just an empty section list and no lesson entry.
                List<ContentValues> bulkLessonValues = map.get(sLessonsUri);
                if (bulkLessonValues == null) {
                    bulkLessonValues = new ArrayList<>();
                    map.put(sLessonsUri, bulkLessonValues);
                }

                final JSONArray lessons = section.getJSONArray("lessons");
                for (int j = 0; j < lessons.length(); j++) {
                    // Every lesson of every section goes into one shared list; for example, two
                    // sections with three and four lessons give two section rows and seven lesson
                    // rows.
                    final ContentValues lessonValues = sLessonParser.parse(lessons.getJSONObject(j));
                    lessonValues.put("subject_id", sectionValues.getAsString("subject_id"));
                    lessonValues.put("subject_name", record.getJSONObject("subject").getString("name"));
                    // The _id and name are whatever SubjectParser put into the section values.
                    lessonValues.put("section_id", sectionValues.getAsString("_id"));
                    lessonValues.put("section_name", sectionValues.getAsString("name"));
                    lessonValues.put("schedule_id", sectionValues.getAsString("schedule_id"));
                    lessonValues.put("schedule_name", record.getString("name"));
                    lessonValues.put("schedule_name", record.getString("name"));
                    lessonValues.put("schedule_class", record.getString("class"));
                    bulkLessonValues.add(lessonValues);
                }
            }

            map.put(SQLiteUtils.getBaseUri(Section.class), bulkSectionValues);

            return map;
        } catch (JSONException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }

        return null;
    }
}
