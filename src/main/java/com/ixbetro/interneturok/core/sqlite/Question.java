/*
 * Maps one row of the questions table and, through the Gson names, one question object in JSON,
 * including its list of answers. Lesson id and number carry only column annotations. The answers
 * list has only a Gson name and no column, so it is not part of the questions table.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import com.jaltatra.dk.sqlite.dao.SQLiteDAO;
import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Вопрос.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("questions")
public class Question extends SQLiteDAO {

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

    @SQLiteColumn(Columns.NUMBER)
    private int mNumber;

    @SerializedName("answers")
    private List<Answer> mAnswers;

    public Question(ContentResolver cr) {
        super(cr);
    }

    public interface Columns extends BaseColumns {
        String AUTHOR = "author";
        String TEXT =  "text";
        String DATE =  "date";
        String LESSON_ID =  "lesson_id";
        String NUMBER = "number";
    }

    public int getUid() {
        return getRowId();
    }

    /**
     * Trims surrounding whitespace; like getText, it requires a non-null value, since trim on null
     * throws.
     */
    public String getAuthor() {
        return mAuthor.trim();
    }

    public String getDate() {
        return mDate;
    }

    public String getText() {
        return mText.trim();
    }

    public int getLessonId() {
        return mLessonId;
    }

    public int getNumber() {
        return mNumber;
    }

    /**
     * Returns the list Gson filled as it is, without copying it.
     */
    public List<Answer> getAnswers() {
        return mAnswers;
    }
}
