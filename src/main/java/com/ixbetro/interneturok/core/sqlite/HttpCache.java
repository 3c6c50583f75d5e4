/*
 * Maps one row of the http_cache table holding a URL with the ETag and last-modified value stored
 * for it. No accessors are declared, so the fields are read and written only through the
 * annotation-based mapping of the base DAO.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentResolver;
import android.provider.BaseColumns;

import com.jaltatra.dk.sqlite.dao.SQLiteDAO;
import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

/**
 * Кеш для HTTP.
 */
@SQLiteAuthority("com.ixbetro.interneturok")
@SQLiteTable("http_cache")
public class HttpCache extends SQLiteDAO {

    @SQLiteColumn(Columns.URL)
    private String mUrl;

    @SQLiteColumn(Columns.ETAG)
    private String mETag;

    @SQLiteColumn(Columns.LAST_MODIFIED)
    private long mLastModified;

    public HttpCache(ContentResolver cr) {
        super(cr);
    }

    public interface Columns extends BaseColumns {
        String URL = "url";
        String ETAG = "etag";
        String LAST_MODIFIED = "last_modified";
    }
}
