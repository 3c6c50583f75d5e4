/*
 * Maps question JSON to a Question row and fills lesson_id from the lesson the parser was built
 * for, not from the JSON. Other columns use the base lookup by name.
 */
package com.ixbetro.interneturok.core.api.parser;

import android.content.ContentValues;

import com.ixbetro.interneturok.core.sqlite.Question;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionParser extends AbstractJsonParser {

    /**
     * This is set once per parser, so one instance serves all questions of a single lesson.
     */
    private final int mLessonId;

    public QuestionParser(int lessonId) {
        mLessonId = lessonId;
    }

    @Override
    protected Class<?> getModelClass() {
        return Question.class;
    }

    @Override
    protected void onBindContentValue(ContentValues values, String columnName, JSONObject json, String jsonField) throws JSONException {
        if(columnName.equals("lesson_id")){
            // This ignores any lesson_id key in the JSON.
            values.put(columnName, mLessonId);
        }
        else {
            super.onBindContentValue(values, columnName, json, jsonField);
        }
    }
}
