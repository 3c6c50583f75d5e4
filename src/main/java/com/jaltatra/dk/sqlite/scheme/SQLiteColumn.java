/*
 * Runtime field annotation naming one table column and setting the constraint and conflict clause
 * that SQLiteScheme writes for it.
 */
package com.jaltatra.dk.sqlite.scheme;

import android.database.sqlite.SQLiteDatabase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SQLiteColumn {

    String value();

    // 1 ROLLBACK, 2 ABORT, 3 FAIL, 4 IGNORE, 5 REPLACE
    int conflictClause() default SQLiteDatabase.CONFLICT_ABORT;

    /**
     * SQLiteScheme checks pk, then notNull, then unique, and uses only the first that is true.
     */
    boolean notNull() default false;

    boolean pk() default false;

    boolean unique() default false;

}
