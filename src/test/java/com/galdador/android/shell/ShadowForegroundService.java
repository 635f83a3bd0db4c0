package com.galdador.android.shell;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Test host: Robolectric's ShadowService throws on the startForeground(0, null) that the service
 * makes, where a device takes id 0 as "not in the foreground". A null notification is ignored.
 */
@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {

    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        if (notification != null) {
            super.startForeground(id, notification);
        }
    }
}
