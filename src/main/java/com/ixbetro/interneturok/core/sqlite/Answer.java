/*
 * Maps one row of the answers table and, through the Gson names on author, date and text, one
 * answer object in JSON. Lesson id and question number carry only column annotations and have no
 * setters, so they are filled by the column mapping and never by Gson.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import com.jaltatra.dk.sqlite.dao.SQLiteDAO;
import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;
import com.google.gson.annotations.SerializedName;

/**
 * Ответ на вопрос.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("answers")
public class Answer extends SQLiteDAO {

    @SQLiteColumn(Columns.AUTHOR)
    @SerializedName(Columns.AUTHOR)
    private String mAuthor;

    @SQLiteColumn(Columns.DATE)
    @SerializedName(Columns.DATE)
    private String mDate;

    @SQLiteColumn(Columns.TEXT)
    @SerializedName(Columns.TEXT)
    private String mText;

    @SQLiteColumn(Columns.LESSON_ID)
    private int mLessonId;

    @SQLiteColumn(Columns.QUESTION_NUMBER)
    private int mQuestionNumber;

    public Answer(ContentResolver cr) {
        super(cr);
    }

    public interface Columns extends BaseColumns {
        String AUTHOR = "author";
        String TEXT =  "text";
        String DATE =  "date";
        String LESSON_ID =  "lessonId";
        String QUESTION_NUMBER = "question_number";
    }

    /**
     * Trims surrounding whitespace; mAuthor must already be set, since trim on null throws
     * NullPointerException.
     */
    public String getAuthor() {
        return mAuthor.trim();
    }

    public String getDate() {
        return mDate;
    }

    /**
     * Trimmed the same way as the author, with the same non-null requirement.
     */
    public String getText() {
        return mText.trim();
    }

    public int getQuestionNumber() {
        return mQuestionNumber;
    }
}
