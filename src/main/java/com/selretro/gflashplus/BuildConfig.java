package com.selretro.gflashplus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
