/*
 * Maps one lesson row: its catalog fields, the names and ids of its section, schedule and subject,
 * two badge flags and the sort_id column the provider fills on insert. getDescription and
 * getDurationString reformat stored values, and equality uses row id and name. The class is also
 * Parcelable; writeToParcel and the Parcel constructor must handle the same fields in the same
 * order. Subclasses reuse all of these columns under their own tables.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.jaltatra.dk.sqlite.dao.SQLiteDAO;
import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

/**
 * Урок.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("lessons")
public class Lesson extends SQLiteDAO implements Parcelable {

    @SQLiteColumn(Columns.NAME)
    private String mName;

    @SQLiteColumn(Columns.YEAR)
    private int mYear;

    @SQLiteColumn(Columns.DESCRIPTION)
    private String mDescription;

    @SQLiteColumn(Columns.DURATION)
    protected int mDuration;

    @SQLiteColumn(Columns.SYNOPSIS)
    private String mSynopsis;

    /**
     * Reference names come from ReferenceColumns, which extends Columns and so also exposes the
     * base column names.
     */
    @SQLiteColumn(ReferenceColumns.SECTION_ID)
    private int mSectionId;

    @SQLiteColumn(ReferenceColumns.SECTION_NAME)
    private String mSectionName;

    @SQLiteColumn(ReferenceColumns.SCHEDULE_ID)
    private int mScheduleId;

    @SQLiteColumn(ReferenceColumns.SCHEDULE_NAME)
    private String mScheduleName;

    @SQLiteColumn(ReferenceColumns.SCHEDULE_CLASS)
    private int mScheduleClass;

    @SQLiteColumn(ReferenceColumns.SUBJECT_ID)
    private int mSubjectId;

    @SQLiteColumn(ReferenceColumns.SUBJECT_NAME)
    private String mSubjectName;

    /**
     * Badge flags have no setters and are not written to a Parcel, so a Lesson rebuilt from a
     * Parcel has both set to false.
     */
    @SQLiteColumn(BadgeColumns.NEW)
    private boolean mIsNew;

    @SQLiteColumn(BadgeColumns.DOWNLOADED)
    private boolean mIsDownloaded;

    /**
     * Filled by SQLiteContentProvider.insert and bulkInsert from the table's row count plus one,
     * and used as the default query order.
     */
    @SQLiteColumn("sort_id")
    private int mSortId;

    public static class Columns implements BaseColumns {
        public static final String NAME = "name";
        public static final String YEAR = "year";
        public static final String DESCRIPTION = "description";
        public static final String DURATION = "duration";
        public static final String SYNOPSIS = "synopsis";
    }

    public static class ReferenceColumns extends Columns {
        public static final String SECTION_ID = "section_id";
        public static final String SECTION_NAME = "section_name";
        public static final String SCHEDULE_ID = "schedule_id";
        public static final String SCHEDULE_NAME = "schedule_name";
        public static final String SCHEDULE_CLASS = "schedule_class";
        public static final String SUBJECT_ID = "subject_id";
        public static final String SUBJECT_NAME = "subject_name";
    }

    public static class BadgeColumns {
        public static final String NEW = "new";
        public static final String DOWNLOADED = "downloaded";
    }

    public Lesson(ContentResolver cr) {
        super(cr);
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setYear(int mYear) {
        this.mYear = mYear;
    }

    public void setDescription(String descrition) {
        this.mDescription = descrition;
    }

    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    public void setSynopsis(String mSynopsis) {
        this.mSynopsis = mSynopsis;
    }

    public void setSectionId(int mSectionId) {
        this.mSectionId = mSectionId;
    }

    public void setSectionName(String mSectionName) {
        this.mSectionName = mSectionName;
    }

    public void setScheduleId(int mScheduleId) {
        this.mScheduleId = mScheduleId;
    }

    public void setScheduleName(String mScheduleName) {
        this.mScheduleName = mScheduleName;
    }

    public void setScheduleClass(int mScheduleClass) {
        this.mScheduleClass = mScheduleClass;
    }

    public void setSubjectId(int mSubjectId) {
        this.mSubjectId = mSubjectId;
    }

    public void setSubjectName(String mSubjectName) {
        this.mSubjectName = mSubjectName;
    }

    /**
     * Exposes the DAO row id (_id) under the name used by equals, hashCode and parcelling.
     */
    public int getUid() {
        return getRowId();
    }

    public String getName() {
        return mName;
    }

    public int getYear() {
        return mYear;
    }

    /**
     * Removes tabs, line feeds and carriage returns without putting spaces in their place, so
     * "one\ntwo" becomes "onetwo"; mDescription must be non-null.
     */
    public String getDescription() {
        return mDescription.replaceAll("[\\t\\n\\r]", "");
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Splits mDuration into whole units of 60 and a two-digit remainder, so 125 gives "2:05" and
     * 59 gives "0:59".
     */
    public String getDurationString() {
        return String.format("%d:%02d", mDuration / 60, mDuration % 60);
    }

    public String getSynopsis() {
        return mSynopsis;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public String getSectionName() {
        return mSectionName;
    }

    public int getScheduleId() {
        return mScheduleId;
    }

    public String getScheduleName() {
        return mScheduleName;
    }

    public int getScheduleClass() {
        return mScheduleClass;
    }

    public int getSubjectId() {
        return mSubjectId;
    }

    public String getSubjectName() {
        return mSubjectName;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    @Override
    public boolean equals(Object o) {
        // Two lessons are equal only when they have exactly the same class, the same row id and
        // the same name. A NewLesson therefore never equals a Lesson that holds identical data.
        return o != null && getClass() == o.getClass() && getUid() == ((Lesson) o).getUid() && getName().equals(((Lesson) o).getName());
    }

    @Override
    public int hashCode() {
        // Uses the same row id and name as equals, so equal lessons hash alike; row id 1 gives (1
        // + 81) * 27 = 2214 plus the name's hash.
        return (getUid() + 81) * 27 + getName().hashCode();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel parcel) {
            return new Lesson(parcel);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: row id, name, year, description, duration,
     * synopsis, section id and name, schedule id, name and class, then subject id and name. A
     * change to either side must be mirrored in the other.
     */
    public Lesson(Parcel in) {
        // No ContentResolver is at hand when unparcelling, so the DAO is built with null.
        super(null);
        setRowId(in.readInt());
        mName = in.readString();
        mYear = in.readInt();
        mDescription = in.readString();
        mDuration = in.readInt();
        mSynopsis = in.readString();
        mSectionId = in.readInt();
        mSectionName = in.readString();
        mScheduleId = in.readInt();
        mScheduleName = in.readString();
        mScheduleClass = in.readInt();
        mSubjectId = in.readInt();
        mSubjectName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The row id goes first because the Parcel constructor restores it with setRowId before
        // any other field.
        parcel.writeInt(getUid());
        parcel.writeString(mName);
        parcel.writeInt(mYear);
        parcel.writeString(mDescription);
        parcel.writeInt(mDuration);
        parcel.writeString(mSynopsis);
        parcel.writeInt(mSectionId);
        parcel.writeString(mSectionName);
        parcel.writeInt(mScheduleId);
        parcel.writeString(mScheduleName);
        parcel.writeInt(mScheduleClass);
        parcel.writeInt(mSubjectId);
        parcel.writeString(mSubjectName);
    }
}
