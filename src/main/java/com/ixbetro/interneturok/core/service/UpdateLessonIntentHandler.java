/*
 * Refreshes one saved lesson named by the intent. It marks the row DOWNLOADING, fetches the lesson
 * info and then its questions with answers from the server, and writes both into the database.
 * Only if both fetches succeed does it reread the row and download the video to its local path,
 * with an observer that records the file size, marks FINISHED on success, or removes the lesson on
 * failure. doExecute sets mLesson and mContext first, and every helper reads them, so the helpers
 * must only run after those assignments.
 */
package com.ixbetro.interneturok.core.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;

import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.utils.IOUtils;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.parser.JsonParser;
import com.ixbetro.interneturok.core.api.parser.LessonInfoParser;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedAnswer;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedQuestion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLessonIntentHandler extends BaseIntentHandler {
    /**
     * Every read and write in this handler targets this saved-lesson table by the lesson's row id.
     */
    private final static Uri sSavedLessonUri = SQLiteUtils.getBaseUri(SavedLessonInfo.class);

    private Lesson mLesson;
    private Context mContext;

    @Override
    protected void doExecute(Intent intent, Context context, final ResultReceiver receiver) {
        mLesson = intent.getParcelableExtra(Consts.Extra.FULL_LESSON_TAG);
        mContext = context;

        // The status is written before any network work, so the row reads DOWNLOADING while the
        // fetches run.
        updateLessonStatus(LessonInfo.DownloadStatus.DOWNLOADING);

        // The && short-circuits, so a failed info fetch skips the questions fetch; either failure
        // takes the else branch and marks FINISHED without downloading the video.
        if (updateLesson() && updateQuestions()) {
            LessonInfo lessonInfo;
            // The row is reread after updateLesson wrote the server values, so the local and
            // remote paths come from the refreshed data.
            lessonInfo = ServiceUtils.retrieveLessonInfo(mContext, sSavedLessonUri, mLesson.getRowId());
            File output = new File(lessonInfo.getLocalPath());

            DownloadWorker videoDownloader = new DownloadWorker(
                    lessonInfo.getRemotePath(),
                    output
            );
            videoDownloader.setObserver(new DownloadWorker.DownloadObserver() {
                @Override
                public void onStart(int fileSize) {
                    ContentValues cv = new ContentValues();
                    // The size reported at download start is stored before progress is sent, so
                    // listeners can read it from the row.
                    cv.put("filesize", fileSize);

                    updateLessonInfo(cv);
                    sendUpdate(RESULT_PROGRESS, null);
                }

                @Override
                public void onSuccess(String path) {
                    updateLessonStatus(LessonInfo.DownloadStatus.FINISHED);
                }

                @Override
                public void onException() {
                    // Removing the lesson deletes its file and row, and also its schedule if no
                    // lessons remain in it.
                    ServiceUtils.removeLesson(mContext.getContentResolver(), mLesson.getRowId());
                }
            });

            videoDownloader.download();
        } else {
            updateLessonStatus(LessonInfo.DownloadStatus.FINISHED);
        }
    }

    private void updateLessonInfo(ContentValues contentValues) {
        ServiceUtils.updateLessonInfo(mContext, contentValues, sSavedLessonUri, mLesson.getRowId());
    }

    private void updateLessonStatus(LessonInfo.DownloadStatus status) {
        ContentValues cv = new ContentValues();
        // The enum constant's name is stored, for example "FINISHED".
        cv.put("downloadstatus", status.name());
        updateLessonInfo(cv);
    }

    /**
     * Retrieves information about the lesson from the server and updates the database.
     * @return Operation result.
     */
    private boolean updateLesson() {
        boolean result = false;
        InputStream inputStream = null;

        try {
            URLConnection openConnection = DownloadWorker.makeConnection(ApiConfig.getLessonInfoUrl(mContext, mLesson.getRowId()));
            inputStream = new BufferedInputStream(openConnection.getInputStream());

            JsonParser<ContentValues> lessonParser = new LessonInfoParser();
            JSONObject json = new JSONObject(IOUtils.toString(inputStream)).getJSONObject("record");

            ContentValues values = lessonParser.parse(json);
            // Dropping "url" keeps the update from writing that parsed field into the row.
            values.remove("url");
            values.put("needupdate", 0);
            updateLessonInfo(values);
            result = true;
        } catch (IOException e) {
            Logger.error(e);
        } catch (JSONException e) {
            Logger.error(e);
        } finally {
            // Closing in finally releases the stream whether parsing succeeded or threw.
            if (inputStream != null)
                try { inputStream.close(); } catch (IOException e) { Logger.error(e); }
        }

        return result;
    }

    /**
     * Downloads questions from the server and updates the database.
     * @return Operation result.
     */
    private boolean updateQuestions() {
        boolean result = false;
        InputStream inputStream = null;

        try {
            URLConnection openConnection = DownloadWorker.makeConnection(ApiConfig.getQuestionsUrl(mContext, mLesson.getRowId()));
            inputStream = new BufferedInputStream(openConnection.getInputStream());
            Uri questionUri = SQLiteUtils.getBaseUri(SavedQuestion.class);
            Uri answersUri = SQLiteUtils.getBaseUri(SavedAnswer.class);
            Map<Uri, List<ContentValues>> values = ServiceUtils.getQuestionsWithAnswers(
                    questionUri,
                    answersUri,
                    mLesson.getRowId(),
                    inputStream);

            // Old rows are deleted only after parsing succeeded, so a malformed response leaves
            // existing questions intact; the two tables use different column names, lesson_id and
            // lessonId, matching the keys getQuestionsWithAnswers sets.
            mContext.getContentResolver().delete(questionUri, "lesson_id=?", new String[] {String.valueOf(mLesson.getRowId())});
            mContext.getContentResolver().delete(answersUri, "lessonId=?", new String[] {String.valueOf(mLesson.getRowId())});

            // With zero records the map holds only the question key with an empty list, so no
            // answer insert happens; HashMap iteration gives no fixed order between the two
            // inserts.
            for (Uri uri : values.keySet()) {
                List<ContentValues> contentList = values.get(uri);
                ContentValues[] valuesToInsert = new ContentValues[contentList.size()];
                contentList.toArray(valuesToInsert);
                mContext.getContentResolver().bulkInsert(uri, valuesToInsert);
            }

            result = true;
        } catch (IOException e) {
            Logger.error(e);
            // Any IO or JSON failure returns false, which makes doExecute skip the video download.
            result = false;
        } catch (JSONException e) {
            Logger.error(e);
            result = false;
        } finally {
            if (inputStream != null)
                try { inputStream.close(); } catch (IOException e) { Logger.error(e); }
        }

        return result;
    }
}
