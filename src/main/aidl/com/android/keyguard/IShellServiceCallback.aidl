package com.android.keyguard;

import android.content.ComponentName;

/**
 * What the lock screen tells the keyguard that the user did.
 */
interface IShellServiceCallback {
    void doExtendWidget();
    void doUnExtendWidget();
    void doUnlock();
    void doAppLaunch(int type, in ComponentName activity);
    void doSecureCameraLaunch();
    void doEmergencyCall();
}
