/*
 * Row model for the subjects table, holding a name and a sort position; its uid is the inherited
 * row id.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import com.jaltatra.dk.sqlite.dao.SQLiteDAO;
import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("subjects")
public class Subject extends SQLiteDAO {
    /**
     * Declared as an interface extending BaseColumns, unlike the Columns classes of Schedule and
     * Section, but callers read its constants the same way.
     */
    public static interface Columns extends BaseColumns {
        public static final String NAME = "name";
    }

    @SQLiteColumn(Columns.NAME)
    private String mName;
    @SQLiteColumn("sort_id")
    private int mSortId;

    public Subject(ContentResolver contentResolver) {
        super(contentResolver);
    }

    public int getUid() {
        return getRowId();
    }

    public String getName() {
        return mName;
    }


}
