/*
 * Shared constants for the lock screen shell: a permission string, view ids for four app shortcut
 * buttons plus an unlock button, slot counts, setting and intent keys, and the package and class
 * of the startup service.
 */
package com.galdador.android.shell.utils;

import com.galdador.android.shell.R;

public class LiquidConstants {
    public static final String PERMISSION_INTERACTIVE = "com.galdador.android.shell.permission.INTERACTIVE";

    public static final int[] SHORTCUT_ID_LIST = {
        R.id.app1, R.id.app2, R.id.app3, R.id.app4,
        R.id.unlock
    };

    /**
     * NUM_BUTTON counts all five ids in SHORTCUT_ID_LIST, NUM_SHORTCUT the four app ids before
     * R.id.unlock, and BUTTON_UNLOCK_INDEX is that unlock id's position.
     */
    public static final int NUM_BUTTON = 5;
    public static final int NUM_SHORTCUT = 4;
    public static final int BUTTON_UNLOCK_INDEX = 4;

    public static final String SHOW_APP_SHORTCUTS = "acer.shell.lockscreen.app.enable";
    public static final String START_WITH_LOCK = "startWithLock";

    public static final String ACTION_REFRESH_SHORTCUT = "com.galdador.android.shell.action.REFRESH_SHORTCUT";

    public static final String LIQUID_SHELL_PACKAGE = "com.galdador.android.shell";
    public static final String LIQUID_SHELL_SERVICE_CLASS = "com.galdador.android.shell.LockscreenStartupService";
}
