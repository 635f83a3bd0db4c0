package com.galdador.android.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's favorites provider (content://com.android.launcher2.settings/favorites), which
 * belongs to another app: it answers the hotseat rows that a test adds, columns intent, screen and
 * icon, and the activities they name are installed in the package manager.
 */
public class Launcher extends ContentProvider {
    private static final List<Object[]> sHotseat = new ArrayList<Object[]>();

    static void register() {
        sHotseat.clear();
        Robolectric.setupContentProvider(Launcher.class, "com.android.launcher2.settings");
    }

    /** An installed activity whose own icon is iconRes, one of this app's drawables. */
    static ComponentName install(String pkg, int iconRes) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity).icon = iconRes;
        ShadowPackageManager.resources.put(pkg, app.getResources());
        return activity;
    }

    static void hotseat(int screen, ComponentName activity, byte[] icon) {
        String intent = new Intent(Intent.ACTION_MAIN).setComponent(activity).toUri(0);
        sHotseat.add(new Object[] {intent, screen, icon});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"intent", "screen", "icon"});
        for (Object[] row : sHotseat) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
