/*
 * Downloads a lesson file into a hidden folder under app-specific external storage and keeps the
 * saved-lessons tables in step. doExecute names the file after an MD5 of the lesson URL, shows an
 * ongoing notification, writes a saved LessonInfo row marked DOWNLOADING, copies cached lesson
 * data into the saved tables, then runs DownloadWorker on the same thread. The worker's callbacks
 * record the file size and then either the local path with FINISHED status or, on failure, delete
 * the saved row. Every sendUpdate adds the lesson uid to the bundle, and a final code also clears
 * the notification.
 */
package com.ixbetro.interneturok.core.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.sqlite.Answer;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.ixbetro.interneturok.core.sqlite.Question;
import com.ixbetro.interneturok.core.sqlite.SavedAnswer;
import com.ixbetro.interneturok.core.sqlite.SavedLesson;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedQuestion;
import com.ixbetro.interneturok.core.sqlite.SavedSchedule;
import com.ixbetro.interneturok.core.sqlite.SavedSection;
import com.ixbetro.interneturok.core.sqlite.Schedule;
import com.ixbetro.interneturok.core.sqlite.Section;
import com.ixbetro.interneturok.core.sqlite.TopLesson;
import com.ixbetro.interneturok.core.ui.MainActivity;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Intent handler for downloading lesson.
 */
public class DownloadLessonIntentHandler extends BaseIntentHandler {
    private static final Uri sSavedLessonInfoUri = SQLiteUtils.getBaseUri(SavedLessonInfo.class);

    private static final String HIDDEN_DIRECTORY = ".stuff/";
    private static final int INVALID_FILE_SIZE = -1;

    /**
     * Outcome set by the worker callbacks and sent once the download returns. It starts as
     * failure, so the code sent is failure unless onSuccess ran. It is separate from the base
     * class's result, which sendUpdate sets.
     */
    private int mResult = RESULT_FAILURE;
    /**
     * Lesson taken from the intent; its uid is added to every update, so it must be set before the
     * first sendUpdate.
     */
    private Lesson mCurrentLesson;
    private LessonInfo mCurrentLessonInfo;
    private NotificationManager mNotificationManager;
    private Context mContext;
    private int mNotificationId;
    private File mOutputFile;

    /**
     * Returns the MD5 digest of the link as lowercase hex. BigInteger drops leading zero digits,
     * so a name can be shorter than 32 characters. A null link gives null, and getBytes uses the
     * platform default charset.
     */
    private String generateFileName(final String linkToLesson) {
        String output = null;
        if (linkToLesson == null) {
            return output;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(linkToLesson.getBytes());
            output = new BigInteger(1, messageDigest.digest()).toString(16);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return output;
    }

    @Override
    protected void doExecute(Intent intent, Context context, ResultReceiver callback) {
        Logger.debug("Receive download signal");
        final String linkToLesson = intent.getStringExtra(Consts.Extra.LESSON_URL);
        mCurrentLesson = intent.getParcelableExtra(Consts.Extra.FULL_LESSON_TAG);
        mContext = context;
        final String name = generateFileName(linkToLesson);
        // getExternalFilesDir returns null when external storage is unavailable, which makes this
        // the first failure exit. The notification manager is still null at that point, which is
        // why removeNotification checks it.
        final File directory = mContext.getExternalFilesDir(null);
        if (directory == null) {
            Logger.error("External storage is not mounted, cannot download file");
            sendUpdate(RESULT_FAILURE, null);
        } else {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The same link always yields the same id, so a repeated download of one lesson reuses
            // its notification.
            mNotificationId = name.hashCode();
            postNotification();

            File outputDirectory = new File(directory, HIDDEN_DIRECTORY);
            if (!outputDirectory.exists()) {
                // Only the last directory level is created; mkdir does not make missing parents.
                if (!outputDirectory.mkdir()) {
                    Logger.error("Cannot create storage directory");
                    sendUpdate(RESULT_FAILURE, null);
                    return;
                }
            }
            mOutputFile = new File(outputDirectory, name);
            // A leftover file from an earlier download of the same link is removed first; if that
            // fails, the download is abandoned.
            if (mOutputFile.exists() && !mOutputFile.delete()) {
                Logger.error("Cannot delete file from FS: " + mOutputFile.getName());
                sendUpdate(RESULT_FAILURE, null);
            } else {
                // The order matters here. The info row must be loaded before insertLesson fills
                // it, and mOutputFile must already be set because insertLesson stores its path.
                retrieveLessonInfo();
                insertLesson();
                showToast();
                saveInformationToDb();

                DownloadWorker downloadWorker = new DownloadWorker(linkToLesson, mOutputFile);
                downloadWorker.setObserver(new DownloadWorker.DownloadObserver() {
                    @Override
                    public void onStart(final int fileSize) {
                        updateLesson(fileSize);
                    }

                    @Override
                    public void onSuccess(final String localPath) {
                        updateLesson(localPath);
                        mResult = RESULT_SUCCESS;
                    }

                    @Override
                    public void onException() {
                        ServiceUtils.removeLesson(mContext.getContentResolver(), mCurrentLessonInfo.getUid());
                        mResult = RESULT_FAILURE;
                    }
                });
                // Runs on this thread, so every observer callback, including the final change to
                // mResult, happens before the next line sends it.
                downloadWorker.download();

                sendUpdate(mResult, null);
            }
        }
    }

    private void retrieveLessonInfo() {
        // Loads the lesson's info row by row id and overlays the lesson's fields on it;
        // insertLesson relies on this object being set.
        mCurrentLessonInfo = ServiceUtils.retrieveLessonInfo(mContext, SQLiteUtils.getBaseUri(LessonInfo.class), mCurrentLesson.getRowId());
        mCurrentLessonInfo.copyFieldsFrom(mCurrentLesson);
    }

    private void showToast() {
        // A Toast needs a looper thread, and doExecute may run on a worker thread, so showing it
        // is posted to the main looper.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast message = Toast.makeText(mContext, mContext.getString(R.string.toast_lesson_added_to_saved), Toast.LENGTH_SHORT);
                message.setGravity(Gravity.CENTER, 0, 0);
                message.show();
            }
        });
    }

    private void insertLesson() {
        // Written as -1 until onStart reports the real content length.
        mCurrentLessonInfo.setFileSize(INVALID_FILE_SIZE);
        mCurrentLessonInfo.setDownloadStatus(LessonInfo.DownloadStatus.DOWNLOADING);
        mCurrentLessonInfo.setLocalPath(mOutputFile.getAbsolutePath());

        mContext.getContentResolver().insert(sSavedLessonInfoUri, mCurrentLessonInfo.toContentValues());
    }

    private void updateLesson(final String localPath) {
        mCurrentLessonInfo.setDownloadStatus(LessonInfo.DownloadStatus.FINISHED);
        // The url field is replaced by the local file path once the file is complete.
        mCurrentLessonInfo.setUrl(localPath);
        ContentValues values = new ContentValues();
        values.put("url", mCurrentLessonInfo.getUrl());
        values.put("downloadstatus", mCurrentLessonInfo.getDownloadStatus().name());
        updateCurrentLesson(values);
    }

    /**
     * Called from onStart with the server's content length, which is -1 when none is sent. Besides
     * storing it, this sends a RESULT_PROGRESS update so listeners know the transfer began.
     */
    private void updateLesson(final int value) {
        mCurrentLessonInfo.setFileSize(value);
        ContentValues values = new ContentValues();
        values.put("filesize", value);
        updateCurrentLesson(values);
        sendUpdate(RESULT_PROGRESS, null);
    }

    private void updateCurrentLesson(final ContentValues values) {
        // Updates go to the saved-info table, keyed by this info's row id.
        ServiceUtils.updateLessonInfo(mContext, values, sSavedLessonInfoUri, mCurrentLessonInfo.getRowId());
    }

    /**
     * Copies the cached tables into their saved counterparts. For Schedule, only the row whose _ID
     * equals the lesson's schedule id is copied; when the cache has none (the All tab never listed
     * it), the saved schedule is written from the lesson's own schedule fields.
     */
    private void saveInformationToDb() {
        ContentResolver contentResolver = mContext.getContentResolver();
        ServiceUtils.copyTableContents(contentResolver, TopLesson.class, SavedLesson.class);
        ServiceUtils.copyTableContents(contentResolver, NewLesson.class, SavedLesson.class);
        ServiceUtils.copyTableContents(contentResolver, Lesson.class, SavedLesson.class);

        ServiceUtils.copyTableContents(contentResolver, Question.class, SavedQuestion.class, true);

        ServiceUtils.copyTableContents(contentResolver, Answer.class, SavedAnswer.class, true);

        ServiceUtils.copyTableContents(contentResolver, Section.class, SavedSection.class);

        // The id is bound as a string; for example, schedule id 7 gives selection "_id=?" with
        // argument "7".
        int scheduleId = mCurrentLesson.getScheduleId();
        if (ServiceUtils.copyTableContents(contentResolver, Schedule.class, SavedSchedule.class, BaseColumns._ID + "=?", new String[]{String.valueOf(scheduleId)}, false) == 0) {
            ContentValues schedule = new ContentValues();
            schedule.put(BaseColumns._ID, scheduleId);
            schedule.put(Schedule.Columns.NAME, mCurrentLesson.getScheduleName());
            schedule.put(Schedule.Columns.SC_CLASS, mCurrentLesson.getScheduleClass());
            schedule.put(Schedule.Columns.SUBJECT_ID, mCurrentLesson.getSubjectId());
            schedule.put(Schedule.Columns.SUBJECT_NAME, mCurrentLesson.getSubjectName());
            contentResolver.insert(SQLiteUtils.getBaseUri(SavedSchedule.class), schedule);
        }
    }

    private void postNotification() {
        postNotification(null);
    }

    private void postNotification(final Bundle extras) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra(Consts.Extra.SELECTED_TAB_INDEX, MainActivity.TabTags.SAVED.name());
        // Tapping the notification opens MainActivity on the SAVED tab.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        // Indeterminate progress and ongoing, so the notification stays until removeNotification
        // cancels it with the same id.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(mContext.getString(R.string.notification_downloading_title))
                .setContentIntent(pendingIntent)
                .setProgress(0, 0, true)
                .setOngoing(true);

        mNotificationManager.notify(mNotificationId, notificationBuilder.build());
    }

    private void removeNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mNotificationId);
        }
    }

    @Override
    protected void sendUpdate(final int resultCode, Bundle data) {
        // Callers may pass null; a fresh Bundle is made so the lesson uid can always be attached.
        if (data == null) {
            data = new Bundle();
        }
        data.putInt(Consts.Extra.LESSON_ID_TAG, mCurrentLesson.getUid());
        super.sendUpdate(resultCode, data);

        // Progress updates keep the notification; only a success or failure code removes it.
        if (resultCode == RESULT_FAILURE || resultCode == RESULT_SUCCESS) {
            removeNotification();
        }
    }

}
