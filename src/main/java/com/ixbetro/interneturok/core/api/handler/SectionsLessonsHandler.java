/*
 * Reuses SectionsHandler's parsing and schedule-filtered deletion, but loads only the lesson rows
 * of one section within that schedule.
 */
package com.ixbetro.interneturok.core.api.handler;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.ixbetro.interneturok.core.sqlite.Lesson;

public class SectionsLessonsHandler extends SectionsHandler {
    private static final Uri sLessonsUri = SQLiteUtils.getBaseUri(Lesson.class);

    private final int mSectionId;
    /**
     * The schedule id is kept here as well because the parent's copy is private and the load query
     * needs it.
     */
    private final int mScheduleId;

    public SectionsLessonsHandler(ContentResolver resolver, int scheduleId, int sectionId) {
        super(resolver, scheduleId);
        mSectionId = sectionId;
        mScheduleId = scheduleId;
    }

    @Override
    public Cursor onLoadInBackground() {
        return getContentResolver().query(sLessonsUri, null, "schedule_id=? AND section_id=?", new String[]{String.valueOf(mScheduleId), String.valueOf(mSectionId)}, null);
    }
}
