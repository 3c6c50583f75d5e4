/*
 * Row model for the sections table, linking each section to a subject and a schedule through their
 * ids. Unlike Schedule and Subject, its uid is a stored uid column rather than the inherited row
 * id.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import com.jaltatra.dk.sqlite.dao.SQLiteDAO;
import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("sections")
public class Section extends SQLiteDAO {
    /**
     * Implementing BaseColumns brings _ID and _COUNT in with these names.
     */
    public static class Columns implements BaseColumns {
        public static final String UID = "uid";
        public static final String NAME = "name";
        public static final String SUBJECT_ID = "subject_id";
        public static final String SCHEDULE_ID = "schedule_id";
    }

    @SQLiteColumn(Columns.UID)
    private int mUid;
    @SQLiteColumn(Columns.NAME)
    private String mName;
    @SQLiteColumn(Columns.SUBJECT_ID)
    private int mSubjectId;
    @SQLiteColumn(Columns.SCHEDULE_ID)
    private int mScheduleId;
    @SQLiteColumn("sort_id")
    private int mSortId;

    public Section(ContentResolver contentResolver) {
        super(contentResolver);
    }

    /**
     * Returns the stored uid column, which need not match the inherited row id that
     * Schedule.getUid returns.
     */
    public int getUid() {
        return mUid;
    }

    public String getName() {
        return mName;
    }

    public int getSubjectId() {
        return mSubjectId;
    }

    public int getScheduleId() {
        return mScheduleId;
    }

    @Override
    public String toString() {
        return "Section{" +
                "mUid=" + mUid +
                ", mName='" + mName + '\'' +
                ", mSubjectId=" + mSubjectId +
                ", mScheduleId=" + mScheduleId +
                '}';
    }
}
