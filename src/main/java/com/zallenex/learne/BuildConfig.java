package com.zallenex.learne;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
