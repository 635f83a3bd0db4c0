package com.galdador.android.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.keyguard.IShellService;
import com.android.keyguard.IShellServiceCallback;
import com.galdador.android.shell.utils.LiquidConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the keyguard: binds the service, records and prints what its callback hears, shows the
 * whole lock screen again when it hears doUnExtendWidget, and touches the lock window.
 */
class Keyguard extends IShellServiceCallback.Stub {
    final List<String> heard = new ArrayList<String>();
    final Intent intent = new Intent().setComponent(new ComponentName(
            LiquidConstants.LIQUID_SHELL_PACKAGE, LiquidConstants.LIQUID_SHELL_SERVICE_CLASS));
    final LockscreenStartupService service =
            Robolectric.buildService(LockscreenStartupService.class, intent).create().get();
    final IShellService shell = IShellService.Stub.asInterface(service.onBind(intent));
    private String mCarrier;

    Keyguard() throws RemoteException {
        // the lock screen loads its icons in an AsyncTask: run it at once, not on a pool thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shell.registerCallback(this);
    }

    /** Shows the lock screen as the keyguard does and lets it settle; forgets what was heard. */
    void show(String carrier) throws RemoteException {
        mCarrier = carrier;
        shell.showUI(false, carrier);
        idle(2000);
        heard.clear();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The lock window, or null when none is shown. */
    View window() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window().getLayoutParams();
    }

    LockScreenView view() {
        return window().findViewById(R.id.liquidview);
    }

    /** Centre of a view of the lock screen, in LockScreenView's coordinates. */
    int[] centre(int id) {
        View v = view().findViewById(id);
        int x = v.getWidth() / 2, y = v.getHeight() / 2;
        for (; v != view(); v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return new int[] {x, y};
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(int id) {
        int[] at = centre(id);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        idle(1000);
    }

    /** launch_distance: how far a swipe or a drag must go to count. */
    int distance() {
        return view().getResources().getDimensionPixelSize(R.dimen.launch_distance);
    }

    /** A swipe farther than launch_distance, up from the centre of a view of the lock screen. */
    void swipeFrom(int id) {
        int[] from = centre(id);
        swipe(from[0], from[1], from[0], from[1] - distance() - 10);
    }

    /** A finger down at one point and up at another, then the animations run out. */
    void swipe(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle(1000);
    }

    private void hear(String call) {
        heard.add(call);
        System.out.println("keyguard heard " + call);
    }

    public void doExtendWidget() {
        hear("doExtendWidget");
    }

    public void doUnExtendWidget() throws RemoteException {
        hear("doUnExtendWidget");
        shell.showUI(false, mCarrier);
    }

    public void doUnlock() {
        hear("doUnlock");
    }

    public void doAppLaunch(int type, ComponentName activity) {
        hear("doAppLaunch " + type + " " + activity);
    }

    public void doSecureCameraLaunch() {
        hear("doSecureCameraLaunch");
    }

    public void doEmergencyCall() {
        hear("doEmergencyCall");
    }
}
