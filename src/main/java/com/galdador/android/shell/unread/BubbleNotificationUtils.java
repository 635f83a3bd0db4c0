package com.galdador.android.shell.unread;

import android.content.ComponentName;
import android.content.Context;

import com.galdador.android.shell.utils.L;

import java.util.HashMap;

/**
 * Unread counts that the apps owning messages or missed calls publish in the system setting
 * bubble_notify, as entries "component=count" separated by ';'. A component may be written in
 * full or in its short form.
 */
public class BubbleNotificationUtils {
    private static final String TAG = "BubbleNotificationUtils";
    private static final String BUBBLE_NOTIFY = "bubble_notify";

    private static final HashMap<ComponentName, Integer> sCounts = new HashMap<ComponentName, Integer>();

    public static synchronized void initBubbleNotify() {
        sCounts.clear();
    }

    public static synchronized void loadFromSettingProvider(Context context) {
        String value = android.provider.Settings.System.getString(context.getContentResolver(),
                BUBBLE_NOTIFY);
        if (value == null) {
            return;
        }
        for (String entry : value.split(";")) {
            int eq = entry.lastIndexOf('=');
            ComponentName component = eq > 0
                    ? ComponentName.unflattenFromString(entry.substring(0, eq).trim()) : null;
            if (component == null) {
                continue;
            }
            try {
                sCounts.put(component, Integer.parseInt(entry.substring(eq + 1).trim()));
            } catch (NumberFormatException e) {
                L.w(TAG, "passed over `%s`", entry);
            }
        }
    }

    public static synchronized int getBubbleNotifyCount(ComponentName component) {
        Integer count = sCounts.get(component);
        return count == null ? 0 : count;
    }
}
