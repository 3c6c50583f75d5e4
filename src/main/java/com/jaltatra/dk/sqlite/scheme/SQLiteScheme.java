/*
 * Turns a model class into SQL. create runs CREATE TABLE IF NOT EXISTS with one column definition
 * per annotated field, inherited fields included, and drop removes the table. Each definition is
 * the column name, a type word looked up from the field's Java type, and at most one constraint,
 * all read from the field's SQLiteColumn annotation.
 */
package com.jaltatra.dk.sqlite.scheme;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.utils.ReflectUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteScheme {

    private final Class<?> mTableClass;

    /**
     * Maps each SQLite type word to the Java field types written with it; it is filled once in the
     * static block and only read after that.
     */
    private static final Map<String, List<Class<?>>> sColumnTypesProjection;

    static {
        sColumnTypesProjection = new HashMap<String, List<Class<?>>>();

        sColumnTypesProjection.put("REAL", Arrays.<Class<?>> asList(double.class, float.class, Double.class, Float.class));
        sColumnTypesProjection.put("INTEGER", Arrays.<Class<?>> asList(int.class, long.class, short.class,
                Integer.class, Long.class, Short.class));
        sColumnTypesProjection.put("BLOB", Arrays.<Class<?>> asList(byte[].class));
        sColumnTypesProjection.put("TEXT", Arrays.<Class<?>> asList(Object.class));
    }

    public SQLiteScheme(final Class<?> table) {
        mTableClass = table;
    }

    public void create(final SQLiteDatabase sqLiteDatabase) {
        final StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append(SQLiteUtils.getTable(mTableClass).value())
                .append("(");

        int columnIndex = 0;
        // The subclass's own fields come first and inherited ones such as _id last; the counter
        // only decides where the separating comma goes.
        for (final Field field : ReflectUtils.getAnnotatedFields(mTableClass, SQLiteColumn.class)) {
            if (columnIndex++ > 0) {
                queryBuilder.append(", ");
            }
            queryBuilder.append(getColumnDefinition(field));
        }
        queryBuilder.append(");");
        sqLiteDatabase.execSQL(queryBuilder.toString());
    }

    public void drop(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + SQLiteUtils.getTable(mTableClass).value() + ";");
    }

    private String getColumnDefinition(final Field field) {
        final SQLiteColumn column = field.getAnnotation(SQLiteColumn.class);
        // An empty annotation value falls back to the Java field name.
        final StringBuilder columnBuilder = new StringBuilder(TextUtils.isEmpty(column.value())
                ? field.getName() : column.value());

        final Class<?> columnType = field.getType();
        // contains compares classes with equals, so only an exact type matches. A String or
        // boolean field matches no list and gets no type word, and Object.class matches only
        // fields declared as Object. Each type appears in one list, so the HashMap's iteration
        // order does not change the result.
        for (final Map.Entry<String, List<Class<?>>> entry : sColumnTypesProjection.entrySet()) {
            if (entry.getValue().contains(columnType)) {
                columnBuilder.append(" ").append(entry.getKey());
                break;
            }
        }
        // Example: the int field mId, annotated as _id with pk and REPLACE, yields "_id INTEGER
        // PRIMARY KEY ON CONFLICT REPLACE".
        columnBuilder.append(getColumnConstraint(column));
        return columnBuilder.toString();
    }

    /**
     * NOT NULL carries no conflict clause, unlike the other two constraints.
     */
    private String getColumnConstraint(final SQLiteColumn column) {
        if (column.pk()) {
            return " PRIMARY KEY" + getConflictClause(column);
        } else if (column.notNull()) {
            return " NOT NULL";
        } else if (column.unique()) {
            return " UNIQUE" + getConflictClause(column);
        }
        return "";
    }

    private String getConflictClause(final SQLiteColumn column) {
        switch (column.conflictClause()) {
            case SQLiteDatabase.CONFLICT_ROLLBACK:
                return " ON CONFLICT ROLLBACK";
            case SQLiteDatabase.CONFLICT_FAIL:
                return " ON CONFLICT FAIL";
            case SQLiteDatabase.CONFLICT_IGNORE:
                return " ON CONFLICT IGNORE";
            case SQLiteDatabase.CONFLICT_REPLACE:
                return " ON CONFLICT REPLACE";
            // ABORT and any value not listed above end up here.
            default:
                return " ON CONFLICT ABORT";
        }
    }
}
