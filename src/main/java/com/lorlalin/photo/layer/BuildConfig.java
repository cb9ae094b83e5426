package com.lorlalin.photo.layer;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
