/*
 * Syncs the questions of one lesson together with their answers. Parsing is handed entirely to
 * ServiceUtils.getQuestionsWithAnswers, which receives the fixed Question and Answer base URIs,
 * the constructor's lesson id and the raw stream; its map is returned unchanged. Loading reads the
 * whole Question table with no lesson filter, and the pre-update hook deletes all rows under
 * whichever base URI it is given.
 */
package com.ixbetro.interneturok.core.api.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.rest.handler.AbstractSQLiteSyncHandler;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.ixbetro.interneturok.core.api.parser.AnswerParser;
import com.ixbetro.interneturok.core.api.parser.JsonParser;
import com.ixbetro.interneturok.core.service.ServiceUtils;
import com.ixbetro.interneturok.core.sqlite.Answer;
import com.ixbetro.interneturok.core.sqlite.Question;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class QuestionsHandler extends AbstractSQLiteSyncHandler {
    private static final JsonParser<ContentValues> sAnswerParser = new AnswerParser();

    private static final Uri sQuestionsUri = SQLiteUtils.getBaseUri(Question.class);
    private static final Uri sAnswersUri = SQLiteUtils.getBaseUri(Answer.class);

    /**
     * This value is only forwarded to the parsing helper; loading and deleting do not filter by
     * it.
     */
    private final int mLessonId;

    public QuestionsHandler(ContentResolver resolver, int lessonId) {
        super(resolver);
        mLessonId = lessonId;
    }

    @Override
    public Cursor onLoadInBackground() {
        return getContentResolver().query(sQuestionsUri, null, null, null, null);
    }

    @Override
    protected void onBeforeUpdateInBackground(Uri baseUri, ContentValues[] values) {
        getContentResolver().delete(baseUri, null, null);
    }

    @Override
    protected Map<Uri, List<ContentValues>> onParseInBackground(InputStream in) {
        try {
            // A JSONException or IOException from the helper is logged and turns into a null
            // result.
            return ServiceUtils.getQuestionsWithAnswers(sQuestionsUri, sAnswersUri, mLessonId, in);
        } catch (JSONException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }

        return null;
    }
}
