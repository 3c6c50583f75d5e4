/*
 * Extends a lesson row in the lessoninfo table with the player video URL and its last-modified
 * value, an update-needed flag, and download progress made up of remote and local path, file size
 * and status. copyFieldsFrom refreshes the inherited catalog fields from another Lesson and leaves
 * these extra fields and the row id untouched.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

/**
 * Расширеная информация об уроке, используется для кеширования ссылки
 * на видео и актуальности ссылки и статуса скачивания.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("lessoninfo")
public class LessonInfo extends Lesson {

    @SQLiteColumn(PlayerColumns.VIDEO_URL)
    private String mUrl;

    @SQLiteColumn(PlayerColumns.VIDEO_LAST_MODIFIED)
    private String mLastModified;

    /**
     * Inside this class, BadgeColumns resolves to LessonInfo's own nested class, which hides
     * Lesson.BadgeColumns, so the inherited NEW and DOWNLOADED names must be reached as
     * Lesson.BadgeColumns.
     */
    @SQLiteColumn(BadgeColumns.NEED_UPDATE)
    private boolean mNeedUpdate;

    @SQLiteColumn(ProgressColumns.REMOTEPATH)
    private String mRemotePath;

    @SQLiteColumn(ProgressColumns.LOCALPATH)
    private String mLocalPath;

    @SQLiteColumn(ProgressColumns.FILESIZE)
    private int mFileSize;

    /**
     * Stored as the enum constant's name, such as "FINISHED", so it round-trips through
     * setDownloadStatus and getDownloadStatus.
     */
    @SQLiteColumn(ProgressColumns.STATUS)
    private String mDownloadStatus;

    @SuppressWarnings("unused")
    public static class PlayerColumns extends Columns {
        public static final String VIDEO_URL = "url";
        public static final String VIDEO_LAST_MODIFIED = "lastmod";
    }

    public static class BadgeColumns {
        public static final String NEED_UPDATE = "needupdate";
    }

    public static class ProgressColumns {
        public static final String REMOTEPATH = "remotepath";
        public static final String LOCALPATH = "localpath";
        public static final String FILESIZE = "filesize";
        public static final String STATUS = "downloadstatus";
    }

    public enum DownloadStatus {
        DOWNLOADING,
        FINISHED
    }

    public void copyFieldsFrom(Lesson other) {
        // Copies through the getters, so the description arrives with tabs and line breaks already
        // removed; synopsis is not copied and keeps its current value.
        setName(other.getName());
        setYear(other.getYear());
        setDescription(other.getDescription());
        setDuration(other.getDuration());
        setSectionId(other.getSectionId());
        setSectionName(other.getSectionName());
        setScheduleId(other.getScheduleId());
        setScheduleName(other.getScheduleName());
        setScheduleClass(other.getScheduleClass());
        setSubjectId(other.getSubjectId());
        setSubjectName(other.getSubjectName());
    }

    public boolean updateNeeded() {
        return mNeedUpdate;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public String getRemotePath() {
        return mRemotePath;
    }

    public void setLocalPath(String path) {
        mLocalPath = path;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public void setFileSize(int mFileSize) {
        this.mFileSize = mFileSize;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public DownloadStatus getDownloadStatus() {
        // valueOf needs the exact stored name; null throws NullPointerException and any other text
        // throws IllegalArgumentException.
        return DownloadStatus.valueOf(mDownloadStatus);
    }

    public void setDownloadStatus(DownloadStatus status) {
        mDownloadStatus = status.name();
    }

    public LessonInfo(ContentResolver cr) {
        super(cr);
    }
}
