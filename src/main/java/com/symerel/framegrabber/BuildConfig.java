package com.symerel.framegrabber;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
