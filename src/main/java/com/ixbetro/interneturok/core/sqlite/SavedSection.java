/*
 * Inherits all Section fields and accessors unchanged; only its table annotation differs, naming
 * savedsections under the same authority.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("savedsections")
public class SavedSection extends Section {

    public SavedSection(ContentResolver contentResolver) {
        super(contentResolver);
    }

}
