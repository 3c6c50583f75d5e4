/*
 * Row model for the schedules table: each annotated field names the column it holds, and the
 * nested Columns constants give callers the same names for queries. Subclasses reuse these fields
 * under other table annotations. Only read accessors are exposed.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import com.jaltatra.dk.sqlite.dao.SQLiteDAO;
import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("schedules")
public class Schedule extends SQLiteDAO {
    /**
     * Implementing BaseColumns gives callers the _ID and _COUNT constants alongside these names.
     */
    public static class Columns implements BaseColumns {
        public static final String NAME = "name";
        public static final String SC_CLASS = "sc_class";
        public static final String SUBJECT_ID = "subject_id";
        public static final String SUBJECT_NAME = "subject_name";
    }

    @SQLiteColumn(Columns.NAME)
    private String mName;
    @SQLiteColumn(Columns.SC_CLASS)
    private int mScheduleClass;
    @SQLiteColumn(Columns.SUBJECT_ID)
    private int mSubjectId;
    @SQLiteColumn(Columns.SUBJECT_NAME)
    private String mSubjectName;
    /**
     * sort_id is written as a literal rather than a Columns constant, so a query sorting on it
     * must spell the name out.
     */
    @SQLiteColumn("sort_id")
    private int mSortId;

    public Schedule(ContentResolver contentResolver) {
        super(contentResolver);
    }

    /**
     * The uid is the inherited row id, not a stored column; AllLessonsFragment keys schedules on
     * getRowId in the same way.
     */
    public int getUid() {
        return getRowId();
    }

    public String getName() {
        return mName;
    }

    public int getScheduleClass() {
        return mScheduleClass;
    }

    public int getSubjectId() {
        return mSubjectId;
    }

    public String getSubjectName(){
        return mSubjectName;
    }

    @Override
    public String toString() {
        return "Schedule{" +
                "mName='" + mName + '\'' +
                ", mScheduleClass=" + mScheduleClass +
                ", mSubjectId=" + mSubjectId +
                ", mSubjectName=" + mSubjectName +
                '}';
    }
}
