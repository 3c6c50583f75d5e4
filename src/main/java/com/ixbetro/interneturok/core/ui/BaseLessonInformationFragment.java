/*
 * Decides once, at creation, whether the lesson named in the host activity's intent is stored
 * locally, and keeps the matching lesson source for subclasses to read.
 */
package com.ixbetro.interneturok.core.ui;

import android.database.Cursor;
import android.os.Bundle;

import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;

public class BaseLessonInformationFragment extends BaseFragment {
    private LessonSourceFactory.LessonSource mLessonSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields 0, which is then looked up like any other id.
        final int lessonId = getActivity().getIntent().getIntExtra(Consts.Extra.LESSON_ID_TAG, 0);
        mLessonSource = LessonSourceFactory.getSource(isLessonSaved(lessonId));
    }

    public boolean isLessonSaved(int lessonId) {
        Cursor lesson = getActivity().getContentResolver().query(SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                null,
                "_id=?",
                new String[]{String.valueOf(lessonId)},
                null);
        try {
            // The lesson counts as saved when at least one SavedLessonInfo row has that _id; the
            // cursor is closed either way.
            return lesson.moveToFirst();
        } finally {
            lesson.close();
        }
    }

    public LessonSourceFactory.LessonSource getLessonSource() {
        return mLessonSource;
    }


}
