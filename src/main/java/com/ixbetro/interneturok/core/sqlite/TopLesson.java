/*
 * Inherits everything from Lesson; only its table annotation differs, naming toplessons under the
 * same authority.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("toplessons")
public class TopLesson extends Lesson {
    public TopLesson(ContentResolver contentResolver) {
        super(contentResolver);
    }
}
