/*
 * Reflection helpers that read table, authority and column annotations from model classes and
 * fields, build content URIs from them, and put Java values into ContentValues with types SQLite
 * stores. A missing annotation raises SQLiteException naming the class or field.
 */
package com.jaltatra.dk.sqlite;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

import java.lang.reflect.Field;

public final class SQLiteUtils {

	private SQLiteUtils() {}

	public static SQLiteAuthority getAuthority(final Class<?> table) {
		SQLiteAuthority result = table.getAnnotation(SQLiteAuthority.class);
		if (result == null) throw new SQLiteException(table.getSimpleName() + " not annotated with @SQLiteAuthority");
		return result;
	}

	public static SQLiteTable getTable(final Class<?> table) {
		SQLiteTable result = table.getAnnotation(SQLiteTable.class);
		if (result == null) throw new SQLiteException(table.getSimpleName() + " not annotated with @SQLiteTable");
		return result;
	}

	public static String getTableName(final Class<?> table) {
		return getTable(table).value();
	}

	public static String getColumnName(final Field field) {
		final SQLiteColumn annotation = field.getAnnotation(SQLiteColumn.class);
		if (annotation == null) throw new SQLiteException(field.getName() + " not annotated with @SQLiteColumn");
		// An empty annotation value falls back to the field's own name.
		return TextUtils.isEmpty(annotation.value()) ? field.getName() : annotation.value();
	}

	@Deprecated
	public static Uri getUri(final Class<?> table) {
		return getBaseUri(table);
	}

	public static Uri getBaseUri(final Class<?> table) {
		return Uri.parse("content://" + getAuthority(table).value() + "/" + getTable(table).value());
	}

	@Deprecated
	public static Uri getUriWithId(final Class<?> table, final long id) {
		return getBaseUriWithId(table, id);
	}

	public static Uri getBaseUriWithId(final Class<?> table, final long id) {
		return ContentUris.withAppendedId(getBaseUri(table), id);
	}

	public static void bindValue(final ContentValues values, final String columnName, final Object columnValue) {
		if (columnValue == null) {
			values.putNull(columnName);
		} else if (columnValue instanceof Double || columnValue instanceof Float) {
			values.put(columnName, ((Number) columnValue).doubleValue());
		} else if (columnValue instanceof Number) {
			values.put(columnName, ((Number) columnValue).longValue());
		} else if (columnValue instanceof Boolean) {
			// Booleans are stored as the integers 1 and 0.
			values.put(columnName, ((Boolean) columnValue) ? 1 : 0);
		} else if (columnValue instanceof byte[]) {
			values.put(columnName, (byte[]) columnValue);
		} else {
			// Any other type is stored as the text from String.valueOf.
			values.put(columnName, String.valueOf(columnValue));
		}
	}

}
