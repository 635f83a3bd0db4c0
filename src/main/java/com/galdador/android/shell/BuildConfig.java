package com.galdador.android.shell;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
