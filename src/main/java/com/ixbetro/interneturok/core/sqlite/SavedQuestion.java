/*
 * Question row stored in the savedquestions table with the same columns, Gson names and getters as
 * Question.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

/**
 * Сохранённый вопрос.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("savedquestions")
public class SavedQuestion extends Question {

    public SavedQuestion(ContentResolver cr) {
        super(cr);
    }
}
