/*
 * Builds a model object from the cursor's current row. It calls the model's ContentResolver
 * constructor, then for each annotated field finds the cursor column with the same name and copies
 * its value with the getter chosen by the field's type. Reflection failures during construction
 * are logged and give null instead of throwing.
 */
package com.jaltatra.dk.sqlite.dao;

import android.content.ContentResolver;
import android.database.Cursor;

import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.utils.ReflectUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class SQLiteDAOFactory {

    private final ContentResolver mContentResolver;

    public SQLiteDAOFactory(final ContentResolver cr) {
        mContentResolver = cr;
    }

    /**
     * @param cursor containing all projected fields
     * @param model  class to bind cursor values
     * @return SQLiteDAO instance from cursor
     */
    public <T extends SQLiteDAO> T getInstance(final Cursor cursor, final Class<T> model) {
        T dao = null;
        try {
            // getConstructor finds only public constructors, so each model needs a public
            // constructor taking exactly a ContentResolver; otherwise NoSuchMethodException is
            // logged and null is returned.
            final Constructor<T> tConstructor = model.getConstructor(ContentResolver.class);
            dao = tConstructor.newInstance(mContentResolver);
            for (final Field field : dao.getColumns()) {
                final String columnName = SQLiteUtils.getColumnName(field);
                final int columnIndex = cursor.getColumnIndex(columnName);
                // A column absent from the projection gives -1, and its field keeps whatever the
                // constructor left, for example 0 for an int.
                if (columnIndex != -1) {
                    bindInstanceField(dao, field, cursor, columnIndex);
                }
            }
        } catch (final NoSuchMethodException e) {
            Logger.warn(e);
        } catch (final InvocationTargetException e) {
            Logger.warn(e);
        } catch (final InstantiationException e) {
            Logger.warn(e);
        } catch (final IllegalAccessException e) {
            Logger.warn(e);
        }
        // Null only when construction failed; once the object is built, it is returned even if
        // some fields could not be set.
        return dao;
    }

    /**
     * The first matching type test wins, in the order int, long, double, float, boolean, String,
     * short, byte[]. Because each test also accepts supertypes, a field declared as Number or
     * Object takes the int branch, and a byte field stays unset. The result of setFieldValue is
     * ignored, so a field that cannot be written is skipped silently.
     */
    private <T extends SQLiteDAO> void bindInstanceField(final T dao,
                                                         final Field field,
                                                         final Cursor cursor,
                                                         final int columnIndex) {
        final Class<?> columnType = field.getType();

        if (ReflectUtils.isInteger(columnType)) {
            ReflectUtils.setFieldValue(dao, field, cursor.getInt(columnIndex));
        } else if (ReflectUtils.isLong(columnType)) {
            ReflectUtils.setFieldValue(dao, field, cursor.getLong(columnIndex));
        } else if (ReflectUtils.isDouble(columnType)) {
            ReflectUtils.setFieldValue(dao, field, cursor.getDouble(columnIndex));
        } else if (ReflectUtils.isFloat(columnType)) {
            ReflectUtils.setFieldValue(dao, field, cursor.getFloat(columnIndex));
        } else if (ReflectUtils.isBoolean(columnType)) {
            // Stored integers above 0 become true, while 0 and negative values become false.
            ReflectUtils.setFieldValue(dao, field, cursor.getInt(columnIndex) > 0);
        } else if (ReflectUtils.isString(columnType)) {
            ReflectUtils.setFieldValue(dao, field, cursor.getString(columnIndex));
        } else if (ReflectUtils.isShort(columnType)) {
            ReflectUtils.setFieldValue(dao, field, cursor.getShort(columnIndex));
        } else if (ReflectUtils.isByteArray(columnType)) {
            ReflectUtils.setFieldValue(dao, field, cursor.getBlob(columnIndex));
        }
    }
}
