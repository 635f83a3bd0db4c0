package com.android.keyguard;

import com.android.keyguard.IShellServiceCallback;

/**
 * Binds the keyguard to the lock screen: the keyguard shows, hides and dismisses it, and hears the
 * user's actions through the callbacks it registers.
 */
interface IShellService {
    void registerCallback(IShellServiceCallback cb);
    void unregisterCallback(IShellServiceCallback cb);
    void showUI(boolean extend, String carrier);
    void hideUI();
    void dismissUI();
    void updateCarrier(String carrier);
}
