package com.ixbetro.interneturok.core;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
