/*
 * Inherits all Schedule fields and accessors unchanged; only its table annotation differs, naming
 * searchschedules under the same authority.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("searchschedules")
public class SearchSchedule extends Schedule {
    public SearchSchedule(ContentResolver contentResolver) {
        super(contentResolver);
    }
}
