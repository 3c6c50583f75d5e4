/*
 * Turns one JSON object into ContentValues for a model class. parse finds the model's SQLiteColumn
 * fields by reflection and derives each column name, then calls onBindContentValue for each
 * column. Subclasses override that method to remap keys or compute values, and a JSONException in
 * any column aborts the whole object.
 */
package com.ixbetro.interneturok.core.api.parser;

import android.content.ContentValues;
import android.text.TextUtils;

import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.utils.ReflectUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJsonParser implements JsonParser<ContentValues> {
    @Override
    public ContentValues parse(JSONObject json) {
        ContentValues values = null;
        try {
            List<Field> sqliteFields = ReflectUtils.getAnnotatedFields(getModelClass(), SQLiteColumn.class);
            values = new ContentValues();
            // _id starts out null, so the row always has that key; subclasses that map "id" to _id
            // overwrite it.
            values.putNull("_id");
            for (Field sqliteField : sqliteFields) {
                String columnName = getSQLiteColumnName(sqliteField);
                onBindContentValue(values, columnName, json, columnName);
            }
        } catch (JSONException e) {
            Logger.error(e);
            // A JSONException, such as a getInt on a missing key in a subclass, is logged and
            // makes parse return null rather than a partial row.
            values = null;
        }
        return values;
    }

    protected String getSQLiteColumnName(Field field) {
        SQLiteColumn c = field.getAnnotation(SQLiteColumn.class);
        // Example: @SQLiteColumn("") on a field named title gives "title".
        return TextUtils.isEmpty(c.value()) ? field.getName() : c.value();
    }

    protected abstract Class<?> getModelClass();

    /**
     * A key missing from the JSON leaves the column out. Values that are present are stored as
     * strings, so 5 becomes "5" and true becomes "true".
     */
    protected void onBindContentValue(ContentValues values, String columnName, JSONObject json,
                                      String jsonField) throws JSONException {
        if (json.has(jsonField)) {
            final Object value = json.get(jsonField);
            // JSON null comes back as JSONObject.NULL, not as Java null
            if (value == null || JSONObject.NULL.equals(value)) {
                values.putNull(columnName);
            } else values.put(columnName, String.valueOf(value));
        }
    }
}
