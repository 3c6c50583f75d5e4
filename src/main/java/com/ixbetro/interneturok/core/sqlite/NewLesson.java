/*
 * Reuses every Lesson column and accessor under its own newlessons table, which the provider
 * orders by sort_id like the main lesson table.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

/**
 * Свежий (добавленный недавно) урок.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("newlessons")
public class NewLesson extends Lesson {

    public NewLesson(ContentResolver cr) {
        super(cr);
    }
}
