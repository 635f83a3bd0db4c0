/*
 * Shows a lock-screen overlay window and lets other processes drive it through an IShellService
 * binder. Binder calls only post Handler messages, so adding, resizing and removing the window all
 * happen one after another on the Handler's thread. After the window is added, posted runnables
 * switch the lock view into extended mode. This shrinks the window to a strip at the bottom of the
 * screen and, unless an extended start was requested, collapses it again. User actions come back
 * from the view through ActionCallback, which may remove the window and then relays each action to
 * every registered remote callback. mLockscreenContainer is the shared state: it is null whenever
 * no window is added.
 */
package com.galdador.android.shell;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdador.android.shell.utils.L;
import com.galdador.android.shell.utils.LiquidConstants;
import com.android.keyguard.IShellService;
import com.android.keyguard.IShellServiceCallback;

public class LockscreenStartupService extends Service
{
	private static final String TAG = "LockscreenStartupService";
	/**
	 * Fetched in addWindow and cleared in onDestroy.
	 */
	private LayoutInflater mInflateService;

	/**
	 * Set when addWindow inflates it and reset to null by removeWindow after the view leaves the
	 * window manager.
	 */
	private FrameLayout mLockscreenContainer = null;
	private WindowManager mWindowManager;
	/**
	 * Created on first use and kept for the whole service life; adjustWindow changes its height
	 * and y in place.
	 */
	private WindowManager.LayoutParams mWindowParams;
	
	private ScreenReceiver mScreenReceiver;
	
	/**
	 * Taken from the addWindow call that built the window; when false, the extended start is
	 * collapsed again by mAddWindowExtendPostRunnable.
	 */
	private boolean mStartWithExtendWidget;
	
	/**
	 * RemoteCallbackList drops callbacks whose process dies, and every broadcast loop must be
	 * closed by finishBroadcast.
	 */
	final RemoteCallbackList<IShellServiceCallback> mCallbacks = new RemoteCallbackList<IShellServiceCallback>();
	
	protected static final int MSG_SHOW_UI = 0;

	protected static final int MSG_HIDE_UI = 1;

	protected static final int MSG_DISMISS_UI = 2;
        
    protected static final int MSG_UPDATE_CARRIER = 3;


	/**
	 * Created during construction, so it uses the looper of the thread that built the service, and
	 * its messages run one at a time there.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String carrier;
			L.t(TAG, "UI MSG " + msg.what);
			switch(msg.what)
			{
			case MSG_SHOW_UI:
				carrier = (String) msg.obj;
				boolean extend = msg.arg1 == 1? true : false;
				addWindow(extend, carrier);
				break;
				
			case MSG_HIDE_UI:
				// Hiding keeps the window and shrinks it to the wave strip at the bottom.
				adjustWindow (true);
				break;
			case MSG_DISMISS_UI:
			    removeWindow();
			    break;
			case MSG_UPDATE_CARRIER:
				carrier = (String) msg.obj;
				// A carrier update with no window is dropped; showUI brings its own carrier text.
				if (mLockscreenContainer != null) {
					getLiquidView().setCarrierText(carrier);
				} 
				break;
			default:
				Log.d(TAG, "unknown message: " + msg.what);
			    break;  
			}
		}
	};
	
	/**
	 * MSG_UPDATE_CARRIER is left queued, so pending carrier text survives show, hide and dismiss
	 * requests.
	 */
	private void removeUIMessages()
	{
		mHandler.removeMessages(MSG_SHOW_UI);
		mHandler.removeMessages(MSG_HIDE_UI);
		mHandler.removeMessages(MSG_DISMISS_UI);
	}
	

	private final IShellService.Stub mBinder = new IShellService.Stub()
	{

		@Override
		public void registerCallback(IShellServiceCallback cb)
				throws RemoteException
		{
		        // Null callbacks are ignored rather than registered.
		        if (cb !=null)
			    mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IShellServiceCallback cb)
				throws RemoteException
		{
				if (cb != null)
					mCallbacks.unregister(cb);
		}
		
		
		@Override
		public void showUI(boolean extend, String string)
				throws RemoteException
		{
			// Pending show, hide and dismiss messages are dropped so only the newest request runs;
			// a hide followed quickly by a show leaves only the show.
			removeUIMessages();
			Message msg = mHandler.obtainMessage(MSG_SHOW_UI);
			msg.arg1 = extend? 1:0;
			msg.obj = string;
			mHandler.sendMessage(msg);
			
		}

		@Override
		public void hideUI() throws RemoteException
		{
			removeUIMessages();
			Message msg = mHandler.obtainMessage(MSG_HIDE_UI);
			mHandler.sendMessage(msg);
		}

		@Override
		public void dismissUI() throws RemoteException
		{
			removeUIMessages();
			Message msg = mHandler.obtainMessage(MSG_DISMISS_UI);
			mHandler.sendMessage(msg);
		}

        // Carrier updates do not clear other pending messages, so they queue alongside UI
        // requests.
        @Override
        public void updateCarrier(String carrier) throws RemoteException
        {	
        	
			Message msg = mHandler.obtainMessage(MSG_UPDATE_CARRIER);
			msg.obj = carrier;
			mHandler.sendMessage(msg);
        }

	};
	
	private ActionCallback mActionCallback = new ActionCallback()
	{
		
		@Override
		public void doExtendWidget()
		{
			L.d(TAG, "doExtendWidget");
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				// A failing remote callback is only logged, and the loop goes on to the remaining
				// callbacks.
				try {
					mCallbacks.getBroadcastItem(i).doExtendWidget();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();		
			// After the listeners are told, the window shrinks to the wave strip.
			adjustWindow(true);
		}
		
		@Override
		public void doUnExtendWidget()
		{
			L.d(TAG, "doUnExtendWidget");
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				try {
					mCallbacks.getBroadcastItem(i).doUnExtendWidget();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Collapsing leaves the window size as it is.
			mCallbacks.finishBroadcast();
		}

		@Override
		public void doUnlock()
		{
			L.d(TAG, "doUnlock");
			// The overlay is removed locally before any listener is notified; doAppLaunch and
			// doEmergencyCall follow the same order.
			removeWindow();
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				try {
					mCallbacks.getBroadcastItem(i).doUnlock();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();	
		}
		
		@Override
		public void doAppLaunch(int appType,ComponentName activity)
		{
			L.d(TAG, "do App launch #%d %s", appType, activity);
			removeWindow();
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				try {
					mCallbacks.getBroadcastItem(i).doAppLaunch(appType, activity);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();	
		}

		@Override
		public void doSecureCameraLaunch() {
			// Unlike app launch and emergency call, this leaves the window in place.
			L.d(TAG, "do secure camera launch");
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				try {
					mCallbacks.getBroadcastItem(i).doSecureCameraLaunch();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}

		@Override
		public void doEmergencyCall() {
			L.d(TAG, "do emergency call");
			removeWindow();
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				try {
					mCallbacks.getBroadcastItem(i).doEmergencyCall();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
		
	};

	
	
	/**
	 * If a window already exists, it is only restored to full screen, and extendWidget and carrier
	 * are ignored. Otherwise the container is inflated and the action callback, carrier text and
	 * music title are set. It is then added as a non-focusable keyguard dialog window, and
	 * mAddWindowPostRunnable is posted to run after layout.
	 */
	private void addWindow(boolean extendWidget, String carrier)
	{
		L.d(TAG, "extend = %b, carrier = %s", extendWidget, carrier);
 		if (mLockscreenContainer != null)
		{
			adjustWindow(false);
		}
		else
		{
			mStartWithExtendWidget = extendWidget;
			mInflateService = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mLockscreenContainer = (FrameLayout) mInflateService.inflate(R.layout.lockscreen_container, null);
			LockScreenView liquidView = getLiquidView();
			liquidView.setActionCallback(mActionCallback);			
			liquidView.setCarrierText(carrier);

			TextView musicTitle = mLockscreenContainer.findViewById(R.id.music_title);
			ShellApplication shell = (ShellApplication) getApplication();
			musicTitle.setText(shell.getMusicTitle());

			// Kept after removeWindow, so a later add reuses the height and y that adjustWindow
			// last set.
			if (mWindowParams == null)
			{
				mWindowParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						0, 0,
						WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
			}
			
			mWindowParams.setTitle(getResources().getText(R.string.app_name));

			mWindowManager.addView(mLockscreenContainer, mWindowParams);
			mLockscreenContainer.invalidate();
			// Posting puts the switch to extended mode after the window's first layout pass.
			mLockscreenContainer.post(mAddWindowPostRunnable);
		}

	}
	
	/**
	 * With true, the window becomes wave-height and anchored at the bottom: a screen of 1920 with
	 * a wave of 300 gives height 300 and y 1620. If the height already matches, it returns without
	 * updating the layout. With false, the window goes full screen, the lock view is hidden, and
	 * mAdjustWindowPostRunnable is posted to animate it back in.
	 */
	private void adjustWindow(boolean extendWidget)
	{
		L.d(TAG);

		if (mLockscreenContainer == null)
			Log.e(TAG, "adjust windows with null container");
		else {
			LockScreenView liquidView = getLiquidView();
			if (extendWidget) {
				int screenHeight = mLockscreenContainer.getHeight();
				// Before layout the container height is 0, so the display height is used instead.
				if (screenHeight == 0) {
					DisplayMetrics dm = new DisplayMetrics();
					mWindowManager.getDefaultDisplay().getMetrics(dm);
					screenHeight = dm.heightPixels;
				}

				int toppadding = liquidView.getWaveHeight();
				if (mWindowParams.height == toppadding)
					return;
				else {
					mWindowParams.height = toppadding;
					mWindowParams.y = screenHeight - toppadding;
					L.d(TAG, "set height from %d to %d", screenHeight, toppadding);
				}

			} else {
				mWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				mWindowParams.y = 0;
				// Stays invisible until mAdjustWindowPostRunnable animates it in after the
				// relayout.
				liquidView.setVisibility(View.INVISIBLE);
			}

			mWindowManager.updateViewLayout(mLockscreenContainer,
					mWindowParams);
			
			if (!extendWidget)
				mLockscreenContainer.post(mAdjustWindowPostRunnable);
		}
	}
	
	private void removeWindow()
	{
		L.d(TAG);
		if (mLockscreenContainer != null)
		{
			synchronized (mLockscreenContainer){
				// Unfigure the container
				mLockscreenContainer.setOnTouchListener(null);
				// Cancelling these matters because the later runnables call getLiquidView without
				// a null check, and the container is about to become null.
				mLockscreenContainer.removeCallbacks(mAddWindowPostRunnable);
				mLockscreenContainer.removeCallbacks(mAddWindowExtendPostRunnable);
				mLockscreenContainer.removeCallbacks(mAdjustWindowPostRunnable);
				getLiquidView().clearRunnable();
				mWindowManager.removeView(mLockscreenContainer);
				mLockscreenContainer = null;
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		
		L.i(TAG);
		super.onCreate();
		
		startForeground(0,null);
		
		IntentFilter filter = new IntentFilter();
		
		// Only this action is registered; ScreenReceiver logs anything else.
		filter.addAction(LiquidConstants.ACTION_REFRESH_SHORTCUT);
		
		mScreenReceiver = new ScreenReceiver();
		
		registerReceiver(mScreenReceiver, filter);
		
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		L.t(TAG);
		
		boolean reset =false;
		// A sticky restart may deliver a null intent, which leaves reset false.
		if (intent != null)
			reset = intent.getBooleanExtra(LiquidConstants.START_WITH_LOCK, false);
	    // START_WITH_LOCK forces a fresh full window: any existing one is removed, then added
	    // non-extended with no carrier text.
	    if (reset)
	    {
	    	removeWindow();
			addWindow(false,null);
	    }	
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		L.t(TAG);
		return mBinder;
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
		L.t(TAG);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		L.t(TAG);

		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy()
	{
		L.t(TAG);
		super.onDestroy();
		mInflateService = null;
		// removeWindow still needs mWindowManager, so it is cleared only afterwards.
		removeWindow();
		mWindowManager = null;
		unregisterReceiver(mScreenReceiver);
		mScreenReceiver = null;

	}
	
	class ScreenReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if(LiquidConstants.ACTION_REFRESH_SHORTCUT.equals(action)){
				if (mLockscreenContainer != null)
				{
					// Shortcut counts refresh only while the window exists.
					getLiquidView().updateShortcutCount(true);
				}
			} else {
				L.w(TAG, "unknown action " + action);
			}
		}
		
	}
	
	public class LocalBinder extends Binder {
		LockscreenStartupService getService() {
            return LockscreenStartupService.this;
        }
	}

	/**
	 * Requires a non-null container; otherwise this throws NullPointerException.
	 */
	private LockScreenView getLiquidView()
	{
		return mLockscreenContainer.findViewById(R.id.liquidview);
	}
	
	public interface ActionCallback
	{		
        void doExtendWidget();

        void doUnExtendWidget();
        
        void doUnlock();
        
    	void doAppLaunch(int type, ComponentName activity);
    	
    	void doSecureCameraLaunch();
    	 
    	void doEmergencyCall();

	}
	
	/**
	 * Forces extended mode and shrinks the window, then, for a non-extended start, posts the
	 * collapse-and-tips step.
	 */
	private Runnable mAddWindowPostRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The window may have been removed between posting and running.
			if (mLockscreenContainer != null)
			{
				LockScreenView liquidView = getLiquidView();
				liquidView.setExtendWidgetMode(true);
				adjustWindow(true);
				if (!mStartWithExtendWidget)
					mLockscreenContainer.post(mAddWindowExtendPostRunnable);
			}
			
		}
	};
	
	private Runnable mAddWindowExtendPostRunnable = new Runnable() {
		
		@Override
		public void run() {
			// No null check here; removeWindow cancels this runnable before clearing the
			// container.
			LockScreenView liquidView = getLiquidView();
			liquidView.doUnExtendWidget();
			liquidView.showTips(true);
		}
	};
	
	private Runnable mAdjustWindowPostRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Runs after the full-screen relayout requested by adjustWindow(false).
			getLiquidView().animateViewIn();
		}
	};

	
}
