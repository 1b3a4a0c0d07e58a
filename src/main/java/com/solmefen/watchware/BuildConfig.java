package com.solmefen.watchware;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
