/*
 * Answer row stored in the savedanswers table with exactly the columns, Gson names and trimming
 * getters of Answer.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

/**
 * Сохранённый ответ на вопрос.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("savedanswers")
public class SavedAnswer extends Answer {

    public SavedAnswer(ContentResolver cr) {
        super(cr);
    }
}
