/*
 * Returns screen measurements: the navigation and status bar heights in pixels, looked up by name
 * in the platform's dimen resources, and the default display's real size.
 */
package com.galdador.android.shell.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class Utils {
    private static final String TAG = "Utils";

    public static int getNavigationBarHeight() {
        // An unknown resource name makes getIdentifier return 0, and getDimensionPixelSize then
        // throws Resources.NotFoundException.
        int resourceId = Resources.getSystem().getIdentifier(
                "navigation_bar_height", "dimen", "android");
        int navBarHeight = Resources.getSystem().getDimensionPixelSize(
                resourceId);
        L.t(TAG, "bar height = " + navBarHeight);
        return navBarHeight;
    }

    public static Point getScreenshotSize(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outpoint = new Point();
        // getRealSize reports the full display size without subtracting the system bars.
        display.getRealSize(outpoint);
        L.t(TAG, "width = %d, height = %d", outpoint.x, outpoint.y);
        return outpoint;
    }

    public static int getStatusBarHeight() {
        // Same lookup as getNavigationBarHeight; a missing name yields id 0 and the next call
        // throws.
        int resourceId = Resources.getSystem().getIdentifier(
                "status_bar_height", "dimen", "android");
        int height = Resources.getSystem().getDimensionPixelSize(resourceId);
        L.t(TAG, "bar height = " + height);
        return height;
    }

}
