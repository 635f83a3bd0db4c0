package com.galdador.android.shell;

import android.app.Application;

/**
 * Keeps the last track title that a lock screen heard, so that a new lock window shows it at once.
 */
public class ShellApplication extends Application {

    private String mMusicTitle;

    public String getMusicTitle() {
        return mMusicTitle;
    }

    void setMusicTitle(String title) {
        mMusicTitle = title;
    }
}
