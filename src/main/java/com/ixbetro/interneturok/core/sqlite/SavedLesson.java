/*
 * Reuses every Lesson column under the savedlessons table, the target of the provider's copy
 * queries from Lesson, TopLesson and NewLesson.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

/**
 * Сохранённый урок.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("savedlessons")
public class SavedLesson extends Lesson {

    public SavedLesson(ContentResolver cr) {
        super(cr);
    }
}
