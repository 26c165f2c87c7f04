package com.lansatec.lwwp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
