/*
 * Runtime type annotation carrying a table name that reflection can read back.
 */
package com.jaltatra.dk.sqlite.scheme;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SQLiteTable {
    String value();
}
