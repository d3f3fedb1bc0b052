package com.beldabex.travalarm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
