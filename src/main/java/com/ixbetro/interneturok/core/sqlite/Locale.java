/*
 * Holds a language's id and name; it has no table mapping, constructor or accessors.
 */
package com.ixbetro.interneturok.core.sqlite;

/**
 * Язык.
 */
public class Locale {
    private String id;
    private String name;
}
