/*
 * Inherits everything from Lesson; only its table annotation differs, naming searchlesson under
 * the same authority.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("searchlesson")
public class SearchLesson extends Lesson {
    public SearchLesson(ContentResolver contentResolver) {
        super(contentResolver);
    }
}
