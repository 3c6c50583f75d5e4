/*
 * Carries all LessonInfo columns, download and player fields included, under the savedlessoninfo
 * table, which the provider also orders by sort_id.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

/**
 * Сохраненная расширеная информация об уроке.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("savedlessoninfo")
public class SavedLessonInfo extends LessonInfo {

    public SavedLessonInfo(ContentResolver cr) {
        super(cr);
    }
}
