package com.draberex.scenelibmobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
