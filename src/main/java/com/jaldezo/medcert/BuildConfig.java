package com.jaldezo.medcert;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
