package com.jaltatra.dk.sqlite.scheme;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For the authority part of a content URI
 * <p/>
 * content://com.example.sample/books/1
 * <br/>----------^^^^^^^^^^^^^^^^^^
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SQLiteAuthority {
    /**
     * Retained at runtime so the authority can be read from the class by reflection.
     */
    public String value();
}
