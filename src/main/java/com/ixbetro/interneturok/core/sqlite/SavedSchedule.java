/*
 * Inherits all Schedule fields and accessors unchanged; only its table annotation differs, naming
 * savedschedules under the same authority.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("savedschedules")
public class SavedSchedule extends Schedule {
    public SavedSchedule(ContentResolver contentResolver) {
        super(contentResolver);
    }
}
