package com.ixbetro.interneturok.app;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
