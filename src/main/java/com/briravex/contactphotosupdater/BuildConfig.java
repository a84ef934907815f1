package com.briravex.contactphotosupdater;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
