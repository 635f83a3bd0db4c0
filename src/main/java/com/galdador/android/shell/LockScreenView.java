package com.galdador.android.shell;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android.shell.unread.BubbleNotificationUtils;
import com.galdador.android.shell.utils.L;
import com.galdador.android.shell.utils.LiquidConstants;
import com.galdador.android.shell.utils.Settings;
import com.galdador.android.shell.utils.Wave;

import java.util.List;

public class LockScreenView extends LinearLayout {
    private final static String TAG = "LockScreenView";
    private static final int MSG_HINT_HIDE = 0;
    private static final int MSG_HINT_SHOW = 1;
    private static final int MSG_HINT_SHOW_WATER = 2;
    /**
     * Multiplier for every animation duration and delay below; with the value 1 the timings stay
     * as written.
     */
    private static final long DEBUG_ANIMATION = 1;
    private static final boolean DEBUG_ONDRAW = false;
    protected static final boolean DEBUG_ORIENTATION = false;
    /**
     * All durations and delays here are in milliseconds, as Animation.setDuration and
     * setStartOffset expect.
     */
    private static final long WAVE_ANIMATION_DURATION = 250 * DEBUG_ANIMATION;
    private static final long BUTTON_ANIMATION_DURATION = 350 * DEBUG_ANIMATION;
    private static final long BUTTON_ANIMATION_DELAY_SLOW = 350 * DEBUG_ANIMATION;
    private static final long BUTTON_ANIMATION_DELAY_FAST = 250 * DEBUG_ANIMATION;
    private static final long BUTTON_ANIMATION_OUT_DELAY_SLOW = 100 * DEBUG_ANIMATION;
    private static final long MUSIC_ANIMATION_DURATION = 100 * DEBUG_ANIMATION;
    /**
     * Delay in milliseconds between showing a hint and the MSG_HINT_HIDE that mHandler queues to
     * hide it again.
     */
    protected static final long UNLOCK_HINT_DURATION = 1800;
    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate when a button drag starts.
     */
    private static final int VIBRATE_DURATION = 15;
    /**
     * Minimum distance in pixels, compared with calcDistance, that a swipe or drag must exceed to
     * act; it is loaded from the launch_distance dimension in initUI.
     */
    private int mDistanceThreshold = 0;
    /**
     * Touch-down point of the current gesture; -1 in either coordinate means there is no valid
     * start, and then calcDistance returns 0 so nothing is triggered.
     */
    private int mPrevX = -1;
    private int mPrevY = -1;
    private BadgeImageView[] mBtnApp;
    private TextView mBtnEmergencyCall;
    private ImageView mBtnExtendModeUnlock;
    private TextView mUnlockHintText;
    private ImageView mUnlockHintRippleAnimation;
    private AnimationDrawable mAniRipple;
    private AnimationDrawable mAniBtnExtendMode;
    /**
     * Filled by Settings.getAppShortcut inside loadIcon; a null entry leaves its badge count at 0.
     */
    private ComponentName[] mAppShortcuts;
    /**
     * Button hit areas in this view's coordinates, grown by a margin; adjustButtonArea rebuilds
     * them on each changed layout.
     */
    private Rect[] mBtnAppArea;
    private Rect mWidgetRect;
    private TextView mCarrierTextView;
    private ViewGroup mMusicWidget;
    private FrameLayout mExtendModeUnlockSpace;
    private ImageView mMusicNext;
    private ImageView mMusicPrevious;
    private ImageView mMusicPlayPause;
    private TextView mMusicTitle;
    private AudioManager mAudioManager;
    /**
     * Becomes true only when the water-in animation ends, so a playing track cannot pop the music
     * widget in while the view is still sliding.
     */
    private boolean mReadyToShowMusic = false;
    private boolean mMusicPlaying = false;
    private RemoteController mRemoteController;
    private String mCarrierText = null;
    /**
     * These four defaults are replaced in initUI with resource values; the degree limits are
     * stored already multiplied by SMOOTHSCALE.
     */
    private int mMaxDegreeShortWidgetMode = 30;
    private int mMaxDegreeFullWidgetMode = 5;
    private int mMaxHeightShortWidgetMode = 900;
    private int mMaxHeightFullWidgetMode = 300;
    /**
     * The orientation listener divides clamped angles by this factor, and initUI multiplies the
     * degree limits by it, so a resource limit of 20 is stored as 30 and a tilt of 30 is rendered
     * as 20.
     */
    private final float SMOOTHSCALE = 1.5f;
    /**
     * Lock that guards mWaveRedrawHandler, which the UI thread replaces in startWave and stopWave
     * while the wave thread re-posts through it.
     */
    private Object syncHandle = new Object();
    /**
     * Water height used in full widget mode; onLayout adds the extra height a tilted surface needs
     * to the base full-mode height.
     */
    private int mMaxWindowHeightFullWidgetMode = 300;
    /**
     * Per-shortcut bitmaps read from settings; a null entry makes loadIcon fetch the icon from the
     * target app's resources instead.
     */
    private Bitmap[] mAppBitmap;

    /**
     * Sends a press and a release of the same media key through the registered RemoteController,
     * so the active player sees one complete key press.
     */
    private void sendKeyEvent(int keyCode) {
        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        mRemoteController.sendMediaKeyEvent(keyEventDown);
        mRemoteController.sendMediaKeyEvent(keyEventUp);
    }

    /**
     * Receives playback and metadata updates for the active media client and forwards them to
     * updateMusicControl, passing null for an unchanged title and -1 for an unchanged play state.
     */
    private RemoteController.OnClientUpdateListener mClientUpdateListener =
            new RemoteController.OnClientUpdateListener() {

        @Override
        public void onClientChange(boolean clearing) {
            L.t(TAG, "%b", clearing);
        }

        @Override
        public void onClientPlaybackStateUpdate(int state) {
            L.t(TAG, "state = %d", state);
            updateMusicControl(null, state);
        }

        @Override
        public void onClientPlaybackStateUpdate(int state,
                long stateChangeTimeMs, long currentPosMs, float speed) {
            L.t(TAG, "state = %d, time = %d, pos = %d, speed = %f",
                    state, stateChangeTimeMs, currentPosMs, speed);
            updateMusicControl(null, state);
        }

        @Override
        public void onClientTransportControlUpdate(int flags) {
            L.t(TAG, "transport flag 0x%x", flags);
        }

        @Override
        public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
            // Falls back to an empty string when the client sends no title, so the title view is
            // cleared rather than left stale.
            String title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
            L.t(TAG, "title update `%s`", title);
            updateMusicControl(title, -1);
        }
    };

    /**
     * Target tilt in degrees from 0 to 359, already clamped and scaled by the orientation
     * listener; values at 180 and above mean a tilt to the other side.
     */
    private int mCurrentOrientation;
    /**
     * Signed tilt that onDraw actually renders; each frame moves it part of the way toward
     * mCurrentOrientation.
     */
    private int lastRenderDegree = 0;

    /**
     * Returns the base full-mode height plus the tilt allowance in full widget mode, and the
     * short-mode water height otherwise.
     */
    public int getWaveHeight() {
        return mFullWidgetMode ? mMaxWindowHeightFullWidgetMode : mMaxHeightShortWidgetMode;
    }

    /**
     * Each constructor keeps the context for later service lookups; the views are found later, in
     * onFinishInflate.
     */
    public LockScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        L.t(TAG);
    }

    /**
     * Clears the will-not-draw flag so onDraw runs for this ViewGroup; the other two constructors
     * do not.
     */
    public LockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setWillNotDraw(false);
        L.t(TAG);
    }

    public LockScreenView(Context context) {
        super(context);
        mContext = context;
        L.t(TAG);
    }

    /**
     * The ripple view is looked up from the root view, so it may sit outside this layout; its
     * background must be an AnimationDrawable, or the cast throws.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mUnlockHintRippleAnimation = getRootView().findViewById(R.id.unlock_hint_ripple);
        mAniRipple = (AnimationDrawable) mUnlockHintRippleAnimation.getBackground();
    }

    /**
     * Undoes what initUI and onLayout set up: the sensor listener, the icon task, the wave thread,
     * listeners, pending hint messages, animations and the media controller registration.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
        if (mLoadIconTask != null) {
            // Cancelling with interrupt stops a load still in progress, and a cancelled AsyncTask
            // does not run onPostExecute, so no icons are set on detached views.
            mLoadIconTask.cancel(true);
            mLoadIconTask = null;
        }
        // The wave thread is joined before mWave is cleared, so no redraw tick is still running
        // when the model goes away.
        stopWave();
        for (ImageView v : mBtnApp) v.setImageDrawable(null);
        mWave = null;
        setOnDragListener(null);
        mBtnEmergencyCall.setOnClickListener(null);
        mBtnExtendModeUnlock.setOnClickListener(null);
        mMusicPrevious.setOnClickListener(null);
        mMusicPlayPause.setOnClickListener(null);
        mMusicNext.setOnClickListener(null);
        mHandler.removeMessages(MSG_HINT_HIDE);
        mHandler.removeMessages(MSG_HINT_SHOW);
        mHandler.removeMessages(MSG_HINT_SHOW_WATER);
        // Pending hint messages are removed first, so nothing queued can reach the handler after
        // this.
        mHandler = null;
        mAniBtnExtendMode.stop();
        mAniRipple.stop();
        for(int i=0; i<LiquidConstants.NUM_SHORTCUT; i++) {
            mAppBitmap[i] = null;
        }
        cleanAnimation(mWaterInAnimation);
        cleanAnimation(mWaterOutAnimation);
        mWaterInAnimation = null;
        mWaterOutAnimation = null;
        for(BadgeImageView v:mBtnApp) {
            v.clearAnimation();
        }
        cleanAnimation(mAnimationInAniSet);
        cleanAnimation(mAnimationInAniSet1);
        cleanAnimation(mAnimationOutAniSet);
        cleanAnimation(mAnimationOutAniSet1);
        mAnimationInAniSet = null;
        mAnimationInAniSet1 = null;
        mAnimationOutAniSet = null;
        mAnimationOutAniSet1 = null;
        mAniInInit = false;
        mAniOutInit = false;
        // Also cleans any in or out animation still attached to this view itself.
        cleanAnimation(getAnimation());
        clearAnimation();
        // Balances the registerRemoteController call at the end of initUI.
        mAudioManager.unregisterRemoteController(mRemoteController);
    }

    /**
     * Stops the wave thread and waits for it to end; it does nothing when no thread is running.
     */
    private void stopWave() {
        L.t(TAG);
        if (mHandlerThread != null) {
            synchronized (syncHandle) {
                if (mWaveRedrawHandler != null) {
                    mWaveRedrawHandler.removeCallbacks(mWaveRedrawRunnable);
                }
            }
            // Quitting the looper drops any queued redraw, and join blocks until the thread has
            // left its loop; if interrupted, the stack trace is printed and the field is cleared
            // anyway.
            mHandlerThread.getLooper().quit();
            try {
				mHandlerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            mHandlerThread = null;
        }
    }

    /**
     * Restarts the redraw loop on a fresh thread; calling stopWave first ensures only one wave
     * thread exists. Here it runs on every changed layout and at the start of the water-in
     * animation.
     */
    public void startWave() {
        stopWave();
        L.t(TAG);
        mHandlerThread = new HandlerThread("wave");
        mHandlerThread.start();

        // The handler is created and the first tick posted under the same lock that the runnable
        // uses to re-post itself.
        synchronized (syncHandle) {
            mWaveRedrawHandler = new Handler(mHandlerThread.getLooper());
            mWaveRedrawHandler.post(mWaveRedrawRunnable);
        }
    }

    /**
     * Builds a button icon with one layer for the background and one for the app icon, inset by
     * iconInnerBound on each side, using the pressed background for the pressed state and the
     * normal background otherwise.
     */
    private StateListDrawable getLayeredDrawable(final Drawable app, final Drawable []layer,
                final Drawable bgDrawableNormal, final Drawable bgDrawablePressed,
                final int iconInnerBound) {

        StateListDrawable icon = new StateListDrawable();
        layer[0] = bgDrawablePressed;
        layer[1] = app;
        // The caller's two-slot array is reused: slot 1 holds the app icon for both
        // LayerDrawables, and slot 0 is switched from the pressed to the normal background between
        // the two constructions.
        LayerDrawable layerDrawable = new LayerDrawable(layer);
        layerDrawable.setLayerInset(1, iconInnerBound, iconInnerBound, iconInnerBound,
                iconInnerBound);
        // StateListDrawable takes the first state set that matches, so the pressed entry is added
        // first and the empty set last, as the fallback for every other state.
        icon.addState(new int[] {
                android.R.attr.state_pressed
        }, layerDrawable);

        layer[0] = bgDrawableNormal;
        LayerDrawable layerDrawable1 = new LayerDrawable(layer);
        layerDrawable1.setLayerInset(1, iconInnerBound, iconInnerBound, iconInnerBound,
                iconInnerBound);
        icon.addState(new int[] {
                android.R.attr.state_enabled
        }, layerDrawable1);
        // The empty state set matches any state, so the normal look also covers disabled buttons.
        icon.addState(new int[] {}, layerDrawable1);

        return icon;
    }

    /**
     * Runs on the LoadIconTask background thread and returns one drawable per button slot: the
     * unlock slot gets the default unlock icon, and shortcut slots get a stored bitmap, the
     * resolved activity's icon, or null when the component cannot be resolved.
     */
    private StateListDrawable[] loadIcon() {
        PackageManager manager = getContext().getPackageManager();
        // Fills mAppShortcuts and mAppBitmap from settings before they are read below.
        Settings.getAppShortcut(this.getContext(), mAppShortcuts, mAppBitmap);
        final int iconInnerBound = getResources().getDimensionPixelSize(
                R.dimen.app_icon_inner_bound);
        Resources res = getResources();
        Drawable bgDrawableNormal = res.getDrawable(R.drawable.ic_app_background_normal);
        Drawable bgDrawablePressed = res.getDrawable(R.drawable.ic_app_background_pressed);
        // Sized for every button, while the loop fills only the shortcut slots; onPostExecute sets
        // all of them, so a null slot clears that button's image.
        StateListDrawable[] icons = new StateListDrawable[LiquidConstants.NUM_BUTTON];
        final Drawable[] layer = new Drawable[2];
        Drawable drawableUnlock = res.getDrawable(R.drawable.ic_default_app_unlock);
        icons[LiquidConstants.BUTTON_UNLOCK_INDEX] = getLayeredDrawable(drawableUnlock, layer,
                bgDrawableNormal, bgDrawablePressed, iconInnerBound);
        for (int i = 0; i < LiquidConstants.NUM_SHORTCUT; i++) {
            Drawable app;
            // A bitmap saved in settings takes priority over the icon declared by the target app.
            if (mAppBitmap[i] != null) {
                app = new BitmapDrawable(getResources(), mAppBitmap[i]);
            } else {
                Intent intent = new Intent();
                intent.setComponent(mAppShortcuts[i]);
                ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
                // A component that no longer resolves, for example an uninstalled app, leaves its
                // slot null instead of failing the whole load.
                if (resolveInfo == null) {
                    icons[i] = null;
                    continue;
                }

                try {
                    res = manager.getResourcesForActivity(mAppShortcuts[i]);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    res = null;
                }
                if (res == null) {
                    icons[i] = null;
                    continue;
                }

                int iconResource = resolveInfo.getIconResource();
                // Asks for the icon one density step below the display: an xhdpi (320) display
                // loads the hdpi (240) variant, and densities not listed here ask for 480.
                int resourceDensity = 480;
                switch (getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    resourceDensity = DisplayMetrics.DENSITY_MEDIUM;
                    break;

                case DisplayMetrics.DENSITY_XHIGH:
                    resourceDensity = DisplayMetrics.DENSITY_HIGH;
                    break;

                case DisplayMetrics.DENSITY_XXHIGH:
                    resourceDensity = DisplayMetrics.DENSITY_XHIGH;
                    break;

                default:
                    break;
                }
                // res now holds the target app's resources, so the icon resource id is resolved in
                // that package, not in this one.
                app = res.getDrawableForDensity(iconResource, resourceDensity);
            }
            icons[i] = getLayeredDrawable(app, layer, bgDrawableNormal, bgDrawablePressed,
                    iconInnerBound);
        }

        return icons;
    }

    /**
     * Runs on the UI thread and drives the hint text and ripple. MSG_HINT_SHOW centres the ripple
     * on the button under rippleX and rippleY when there is one, MSG_HINT_SHOW_WATER shows only
     * the text, and both schedule MSG_HINT_HIDE.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HINT_SHOW) {
                // Resetting the rendered tilt makes the water start level, and onDraw then eases
                // it back toward the current orientation.
                lastRenderDegree = 0;
                mUnlockHintText.setVisibility(VISIBLE);
                mUnlockHintText.setText(R.string.unlock_hint_water);
                mUnlockHintText.setSelected(true);
                requestLayout();
                // rippleX and rippleY were set by the caller just before showTips, either to a
                // button centre on a drop or to the lift-off point on a tap.
                int idx = hitAppArea((int) rippleX, (int) rippleY);
                if (idx != -1) {
                    rippleX = mBtnAppArea[idx].exactCenterX();
                    rippleY = mBtnAppArea[idx].exactCenterY();
                    // Offsets by half the ripple view's size so its centre lands on the button
                    // centre, e.g. a 200 px ripple for a centre x of 540 is placed at x 440.
                    mUnlockHintRippleAnimation.setX(rippleX
                            - mUnlockHintRippleAnimation.getWidth()
                            / 2);
                    mUnlockHintRippleAnimation.setY(rippleY
                            - mUnlockHintRippleAnimation.getHeight()
                            / 2);
                    mUnlockHintRippleAnimation.setVisibility(VISIBLE);
                    if (mAniRipple != null) {
                        mAniRipple.start();
                    }
                }
                // The hide is posted from the handler itself, so showTips and hideTips can cancel
                // it by removing MSG_HINT_HIDE.
                Message newMsg = obtainMessage(MSG_HINT_HIDE);
                sendMessageDelayed(newMsg, UNLOCK_HINT_DURATION);
            } else if (msg.what == MSG_HINT_SHOW_WATER) {
                mUnlockHintText.setVisibility(VISIBLE);
                mUnlockHintText.setText(R.string.unlock_hint_water);
                mUnlockHintText.setSelected(true);
                requestLayout();
                // Unlike MSG_HINT_SHOW, this hint hides any ripple still showing from an earlier
                // one.
                mUnlockHintRippleAnimation.setVisibility(INVISIBLE);
                if (mAniRipple != null) {
                    mAniRipple.stop();
                }
                Message newMsg = obtainMessage(MSG_HINT_HIDE);
                sendMessageDelayed(newMsg, UNLOCK_HINT_DURATION);
            } else {
                mUnlockHintText.setVisibility(INVISIBLE);
                mUnlockHintRippleAnimation.setVisibility(INVISIBLE);
                if (mAniRipple != null) {
                    mAniRipple.stop();
                }
            }
        }
    };
    /**
     * Held so onDetachedFromWindow can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, Void> mLoadIconTask = null;
    /**
     * Point for the hint ripple; it stays -1 until a drop or an ACTION_UP sets it.
     */
    float rippleX = -1, rippleY = -1;

    /**
     * Removes every pending hint message first, so an old hide timer cannot cut the new hint
     * short, then shows the hint on the next handler pass.
     */
    public void showTips(boolean showlock) {
        Log.i(TAG, "show unlock tip");
        mHandler.removeMessages(MSG_HINT_HIDE);
        mHandler.removeMessages(MSG_HINT_SHOW);
        mHandler.removeMessages(MSG_HINT_SHOW_WATER);
        mHandler.sendEmptyMessage(MSG_HINT_SHOW);
    }

    /**
     * Clears pending show and hide messages, then posts an immediate hide.
     */
    public void hideTips() {
        L.t(TAG);
        mHandler.removeMessages(MSG_HINT_HIDE);
        mHandler.removeMessages(MSG_HINT_SHOW);
        mHandler.removeMessages(MSG_HINT_SHOW_WATER);
        mHandler.sendEmptyMessage(MSG_HINT_HIDE);
    }

    /**
     * A null track keeps the current title, and a state of -1 leaves the icon and visibility
     * alone. Playing or buffering marks music as playing, keeps the pause icon and scales the
     * widget in when allowed; any other state shows the play icon.
     */
    public void updateMusicControl(String track, int state) {
        L.d(TAG, "track = %s, state = %d", track, state);
        if (track != null) {
            mMusicTitle.setText(track);
            ((ShellApplication) mContext.getApplicationContext()).setMusicTitle(track);
        }
        // Selection is set on every call, which a marquee-ellipsized title needs in order to
        // scroll.
        mMusicTitle.setSelected(true);
        int resId = R.drawable.ic_av_pause;
        // The metadata callback passes -1, so a title change never changes the play button.
        if (state != -1) {
            switch (state) {
                case RemoteControlClient.PLAYSTATE_PLAYING:
                case RemoteControlClient.PLAYSTATE_BUFFERING:
                    mMusicPlaying = true;
                    if (mMusicWidget.getVisibility() != View.VISIBLE) {
                        if (mReadyToShowMusic) {
                            // Scales from 0 to full size around the widget's centre; if the widget
                            // has not been laid out yet its size is 0 and the pivot is the corner.
                            ScaleAnimation ani = new ScaleAnimation(0, 1, 0, 1,
                                    mMusicWidget.getWidth() / 2, mMusicWidget.getHeight() / 2);
                            ani.setDuration(MUSIC_ANIMATION_DURATION);
                            mMusicWidget.startAnimation(ani);
                            mMusicWidget.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Stopped, paused and every other state, including error codes, show the play
                // icon.
                case RemoteControlClient.PLAYSTATE_STOPPED:
                case RemoteControlClient.PLAYSTATE_PAUSED:
                default:
                    mMusicPlaying = false;
                    resId = R.drawable.ic_av_play;
                    break;
            }
            mMusicPlayPause.setImageResource(resId);
        }
    }

    /**
     * Called once from onFinishInflate outside edit mode. It finds child views, wires listeners,
     * starts the icon load, creates the orientation listener, sizes the water from screen metrics,
     * creates the Wave and registers the media controller.
     */
    private void initUI() {
        mDistanceThreshold = getResources().getDimensionPixelSize(
                R.dimen.launch_distance);
        L.d(TAG);
        mBtnApp = new BadgeImageView[LiquidConstants.NUM_BUTTON];
        for (int i = 0; i < LiquidConstants.NUM_BUTTON; i++) {
            mBtnApp[i] = findViewById(LiquidConstants.SHORTCUT_ID_LIST[i]);
        }
        mAppArea = findViewById(R.id.app_area);
        mUnlockHintText = findViewById(R.id.unlock_hint_text);
        mBtnEmergencyCall = findViewById(R.id.emergency_call);
        mExtendModeUnlockSpace = findViewById(R.id.extend_mode_unlock_space);
        mBtnExtendModeUnlock = findViewById(R.id.extend_mode_unlock);
        mAniBtnExtendMode = (AnimationDrawable) mBtnExtendModeUnlock.getDrawable();

        mMusicWidget = findViewById(R.id.music_widget);
        mMusicTitle = findViewById(R.id.music_title);
        mMusicPrevious = findViewById(R.id.music_previous);
        mMusicPlayPause = findViewById(R.id.music_play_pause);
        mMusicNext = findViewById(R.id.music_next);
        mMusicPrevious.setOnClickListener(mMusicControlListener);
        mMusicPlayPause.setOnClickListener(mMusicControlListener);
        mMusicNext.setOnClickListener(mMusicControlListener);
        mWidgetRect = new Rect();
        mBtnAppArea = new Rect[LiquidConstants.NUM_BUTTON];
        for (int i = 0; i < LiquidConstants.NUM_BUTTON; i++) {
            mBtnAppArea[i] = new Rect();
        }
        mBtnEmergencyCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doEmergencyCall();
            }
        });
        mCarrierTextView = findViewById(R.id.carrier_text);
        // Looks up the framework's emergency-call label by name; getIdentifier returns 0 when it
        // is absent, and then the label from the layout stays in place.
        Resources resHidden = Resources.getSystem();
        int emergencyCallResId = resHidden.getIdentifier("kg_emergency_call_label", "string", "android");
        if (emergencyCallResId != 0) {
            try {
                String emergencyCallString = resHidden.getString(emergencyCallResId);
                mBtnEmergencyCall.setText(emergencyCallString);
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Emergency call resource not found");
            }
        }

        mBtnExtendModeUnlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doUnExtendWidget();
            }
        });
        // Returns false so the button's click listener still fires after the gesture handler has
        // looked at the event.
        mBtnExtendModeUnlock.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleFullWidgetModeGesture(event);
                return false;
            }
        });
        // Arrays are allocated here, before the icon task fills them on its background thread.
        mAppShortcuts = new ComponentName[LiquidConstants.NUM_SHORTCUT];
        mAppBitmap = new Bitmap[LiquidConstants.NUM_SHORTCUT];
        // read from settings
        int show;
        // SHOW_APP_SHORTCUTS comes from system settings; when it is missing, shortcuts default to
        // shown.
        try {
            show = android.provider.Settings.System.getInt(mContext.getContentResolver(),
                    LiquidConstants.SHOW_APP_SHORTCUTS);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            e.printStackTrace();
            show = 1;
        }
        // Only the value 1 loads icons; any other value leaves the buttons with whatever the
        // layout gives them and mAppShortcuts all null.
        if (show == 1) {
            mLoadIconTask = new LoadIconTask().execute();
        }
        setOnDragListener(mOnDragListener);
        // Maps the raw device orientation to a clamped and scaled tilt. With a stored limit of 30:
        // 50 is clamped to 30 and scaled to 20, 10 becomes 6, and 300 is clamped to 330 and
        // becomes 360 - 20 = 340.
        mOrientationEventListener = new OrientationEventListener(mContext,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // An unknown orientation, reported for example when the device lies flat, is
                // treated as upright.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    orientation = 0;
                }

                int max;

                if (mFullWidgetMode) {
                    max = mMaxDegreeFullWidgetMode;
                } else {
                    max = mMaxDegreeShortWidgetMode;
                }
                // Angles between the limit and 180 clamp to the limit on one side, and angles
                // between 180 and 360 minus the limit clamp on the other side.
                int newOrientation = orientation;
                if (orientation > max && orientation <= 180) {
                    newOrientation = max;
                }
                else if (orientation > 180 && orientation <= (360 - max)) {
                    newOrientation = 360 - max;
                }

                // Both sides are divided by SMOOTHSCALE toward 0 or 360, so the rendered tilt
                // never goes past the resource limit.
                if (orientation <= 180) {
                    newOrientation = (int) (newOrientation / SMOOTHSCALE);
                }
                else if (orientation > 180) {
                    newOrientation = 360 - (int) ((360 - newOrientation) / SMOOTHSCALE);
                }

                // Only a real change wakes the wave, by setting mOrientationChange, which the
                // redraw loop reads to reset its frequency.
                if (mCurrentOrientation != newOrientation) {
                    L.d(TAG, "orientation %d -> %d", mCurrentOrientation, newOrientation);
                    mCurrentOrientation = newOrientation;
                    mOrientationChange = true;
                }
            }
        };
        // Without an orientation sensor the listener stays off and mCurrentOrientation stays 0, so
        // the water is drawn level.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        {
            Resources res = getResources();
            // Both limits are stored multiplied by SMOOTHSCALE, which the listener's division then
            // undoes.
            mMaxDegreeShortWidgetMode =  (int) (res.getInteger(R.integer.max_degree_full_mode) * SMOOTHSCALE);
            mMaxDegreeFullWidgetMode = (int) (res.getInteger(R.integer.max_degree_widget_mode) * SMOOTHSCALE);

            // Screen height in dp picks one of three water heights: below 534 dp with a hardware
            // menu key, below 570 dp, or the default.
            float vDP = res.getDisplayMetrics().heightPixels / res.getDisplayMetrics().density;
            boolean bHasPermanentMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
            if (vDP<534 && bHasPermanentMenuKey) {
            	mMaxHeightShortWidgetMode = res.getDimensionPixelSize(R.dimen.water_max_height_full_mode_533);
            }
            else if (vDP<570) {
            	mMaxHeightShortWidgetMode = res.getDimensionPixelSize(R.dimen.water_max_height_full_mode_569);
            }
            else {
            	mMaxHeightShortWidgetMode = res.getDimensionPixelSize(R.dimen.water_max_height_full_mode);
            }
            Log.d("WaterIsNotHighEnough", "bHasPermanentMenuKey "+ bHasPermanentMenuKey + " vDP " + vDP);
            // Without a hardware menu key, a navigation bar is assumed and its height is taken off
            // the water.
            if (!bHasPermanentMenuKey) {
            	mMaxHeightShortWidgetMode -= res.getDimensionPixelSize(R.dimen.navigation_bar_height);
            }
            mMaxHeightFullWidgetMode = res.getDimensionPixelSize(R.dimen.water_max_height_widget_mode);
            // Extra downward shift in pixels that onDraw applies as the water tilts, scaled by the
            // sine of the angle.
            mSurfaceDif = res.getDimensionPixelSize(R.dimen.water_surface_diff);

            mWave = new Wave(getContext());
        }

        // CLEAR is used to wipe the whole canvas each frame, and SRC to draw the wave over the
        // cleared pixels.
        mPorterDuffXfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        mPorterDuffXfermodeSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        mPowerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        mVibrator = (Vibrator) getContext()
                .getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mMusicPlaying = false;
        mReadyToShowMusic = false;
        // The controller is registered here and unregistered in onDetachedFromWindow; its listener
        // feeds updateMusicControl.
        mRemoteController = new RemoteController(mContext, mClientUpdateListener);
        mAudioManager.registerRemoteController(mRemoteController);
    }

    /**
     * In the layout editor no system services exist, so it only shows sample states and skips
     * initUI.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every child is made visible with sample text so the preview shows the complete layout.
        if (isInEditMode()) {
            findViewById(R.id.unlock_hint_text).setVisibility(VISIBLE);
            findViewById(R.id.unlock_hint_ripple).setVisibility(VISIBLE);
            findViewById(R.id.unlock_hint_animation_water_left).setVisibility(VISIBLE);
            findViewById(R.id.unlock_hint_animation_water_right).setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.emergency_call)).setText("Emergency Call");
            ((TextView)findViewById(R.id.carrier_text)).setText("No simcard - Emergency Calls only");
            findViewById(R.id.music_widget).setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.music_title)).setText(R.string.test_string_very_long_song_title);
            findViewById(R.id.app1).setBackgroundResource(R.drawable.ic_default_app_phone);
            findViewById(R.id.app2).setBackgroundResource(R.drawable.ic_default_app_message);
            findViewById(R.id.app3).setBackgroundResource(R.drawable.ic_default_app_email);
            findViewById(R.id.app4).setBackgroundResource(R.drawable.ic_default_app_camera);
        } else {
            initUI();
        }
    }

    /**
     * The callback receives every unlock, launch, emergency-call and widget-mode action; while it
     * is null those actions only animate.
     */
    public void setActionCallback(LockscreenStartupService.ActionCallback actionCallback) {
        this.mActionCallback = actionCallback;
    }

    /**
     * Converts each button's hit rectangle from its parent's coordinates into this view's, by
     * adding the offsets of the grandparent and the button's own parent, then grows it by the
     * margin on all sides.
     */
    private void adjustButtonArea() {
        int shift = ((View) mBtnApp[0].getParent().getParent()).getTop();
        int shiftLeft = ((View) mBtnApp[0].getParent()).getLeft();
        int margin = getResources().getDimensionPixelSize(R.dimen.app_icon_margin);
        // For example, a hit rect of (10,0)-(110,100), a shift of 500 and a margin of 8 become
        // (2,492)-(118,608).
        for (int index = 0; index < LiquidConstants.NUM_BUTTON; index++) {
            mBtnApp[index].getHitRect(mBtnAppArea[index]);
            // The unlock button gets an additional offset from its own parent, as it is nested
            // differently from the shortcut buttons.
            if (index == LiquidConstants.BUTTON_UNLOCK_INDEX) {
                mBtnAppArea[index].top += ((View) mBtnApp[index].getParent()).getTop() + shiftLeft;
                mBtnAppArea[index].bottom += ((View) mBtnApp[index].getParent())
                        .getTop() + shiftLeft;
                mBtnAppArea[index].left += ((View) mBtnApp[index].getParent()).getLeft() + shiftLeft;
                mBtnAppArea[index].right += ((View) mBtnApp[index].getParent()).getLeft()
                        + shiftLeft;
            }
            // The vertical shift is added to both edges, and the margin then widens the rectangle
            // on every side.
            mBtnAppArea[index].top += shift - margin;
            mBtnAppArea[index].bottom += shift + margin;
            mBtnAppArea[index].left -= margin;
            mBtnAppArea[index].right += margin;
            L.t(TAG, "btn area %d %s", index, mBtnAppArea[index]);
        }
    }

    /**
     * On a changed layout it refreshes carrier text, button hit areas, the water rectangle, the
     * draw offset, the full-mode water height and the wave size, then restarts the wave thread.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        L.d(TAG, "update hit zone %b %d %d %d %d", changed, l, t, r, b);
        if (isInEditMode()) {
            return;
        }
        // An unchanged layout keeps the rectangles and the running wave thread as they are.
        if (!changed) {
            return;
        }
        TelephonyManager manager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String carrierText =  manager.getNetworkOperatorName();
        L.d(TAG, "Carrier = `%s`", carrierText);
        // A non-empty carrier text set earlier through setCarrierText wins over the operator name
        // TelephonyManager reports.
        if (mCarrierText != null && !"".equals(mCarrierText)) {
            setCarrierText(mCarrierText);
        } else if (carrierText != null) {
            Log.i(TAG, "cannot get carrier name, use default");
            setCarrierText(carrierText);
        }

        // Swipes that start in this rectangle open the full widget instead of unlocking.
        findViewById(R.id.widget_space).getHitRect(mWidgetRect);
        adjustButtonArea();
        calcRect(mFullWidgetMode ? mMaxDegreeFullWidgetMode : mMaxDegreeShortWidgetMode, mCurrentMaxWaterRect);

        calcDrawWidth();
        mMaxHeightFullWidgetMode = getResources().getDimensionPixelSize(
                R.dimen.water_max_height_widget_mode);
        // Adds the height a surface tilted at the full-mode limit rises at the screen edge: half
        // the width times tan of the angle, e.g. 540 × tan 10° ≈ 95 px on a 1080 px wide view.
        mMaxWindowHeightFullWidgetMode = mMaxHeightFullWidgetMode
                + (int) (getWidth() / 2.0 * Math.tan(Math.toRadians(mMaxDegreeFullWidgetMode)));
        L.t(TAG, "mMaxHeightWidgetMode = " + mMaxHeightFullWidgetMode);
        // The wave is sized to the view height and twice the horizontal draw offset, so it reaches
        // past both edges when rotated.
        mWave.setParams(getHeight(), 2 * mDrawDelta);

        // Starting the wave here means it only runs once sizes are known.
        startWave();
    }

    /**
     * Loads icons and badge counts on a background thread, then applies both to the buttons on the
     * UI thread.
     */
    private class LoadIconTask extends AsyncTask<Void, Void, Void> {
        private StateListDrawable loadIcon[];
        private int[] shortcutCount;

        @Override
        protected Void doInBackground(Void... params) {
            loadIcon = loadIcon();
            // Passing false only computes the counts; views are touched later, in onPostExecute,
            // on the UI thread.
            shortcutCount = updateShortcutCount(false);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            L.t(TAG, "icon loaded");
            for (int i = 0; i < LiquidConstants.NUM_BUTTON; i++) {
                mBtnApp[i].setImageDrawable(loadIcon[i]);
                mBtnApp[i].setBadgeCount(shortcutCount[i]);
            }
            // References are dropped once applied, so the task keeps no icons alive.
            loadIcon = null;
            shortcutCount = null;
        }
    }

    /**
     * Computes once how far the rotated wave must be shifted left so the surface tilted at the
     * short-mode limit still covers the view, and keeps that value.
     */
    private void calcDrawWidth() {
        // A nonzero value is kept, so later layouts with another width reuse the first result.
        if(mDrawDelta == 0) {
	        int viewW = getWidth();
	        double angle = Math.toRadians(mMaxDegreeShortWidgetMode);
	        double shift = 1.0 / Math.cos(angle);
	        // The widening from rotation is (1/cos θ - 1) × w/2, e.g. 0.1547 × 540 ≈ 83.5 px for θ
	        // = 30 and w = 1080.
	        mDrawDelta = (shift - 1) * viewW / 2;
	        // The sideways drift of the tilted water top is added: with a water height of 900 it
	        // is (900 - 540 × tan 30°) × sin 30° ≈ 294 px, about 378 px in all.
	        double waterShift = (mMaxHeightShortWidgetMode - viewW / 2.0 * Math.tan(angle))
	                * Math.sin(angle);
	        mDrawDelta += waterShift;
        }
    }

    /**
     * Sets the given visibility on up to two buttons when an animation ends, so they keep the
     * state the animation showed.
     */
    class appIconAnimListener implements Animation.AnimationListener{
        BadgeImageView mView1 = null;
        BadgeImageView mView2 = null;
        int mVisible;
        public appIconAnimListener(BadgeImageView v1, BadgeImageView v2, int visible) {
            mView1 = v1;
            mView2 = v2;
            mVisible = visible;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * Null views are skipped, so one listener can serve a single button.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mView1 != null) {
                mView1.setVisibility(mVisible);
            }
            if (mView2 != null) {
                mView2.setVisibility(mVisible);
            }
        }
    };

    /**
     * Resets an animation and removes its listener, recursing into the children of an
     * AnimationSet; null is ignored.
     */
    private void cleanAnimation(Animation animation) {
       if (animation != null) {
            if (animation instanceof AnimationSet) {
                AnimationSet animationSet = (AnimationSet)animation;
                List<Animation> animations = animationSet.getAnimations();
                for (Animation ani : animations) {
                    cleanAnimation(ani);
                }
            }
            animation.reset();
            animation.setAnimationListener(null);
       }
    }

    /**
     * The button animation sets are built on first use and reused; their heights are taken from
     * the fields at that moment.
     */
    private boolean mAniInInit = false;
    private boolean mAniOutInit = false;
    private TranslateAnimation mWaterInAnimation;
    private TranslateAnimation mWaterOutAnimation;
    private AnimationSet mAnimationInAniSet = null;
    private AnimationSet mAnimationInAniSet1 = null;
    private AnimationSet mAnimationOutAniSet = null;
    private AnimationSet mAnimationOutAniSet1 = null;
    /**
     * Hides the buttons, slides the whole view up from the short-minus-full height offset while
     * restarting the wave, then brings the buttons back with overshoot in two staggered pairs.
     */
    public void animateViewIn() {
        L.t(TAG);
        cleanAnimation(mWaterInAnimation);
        // Buttons stay invisible until their in animation ends and appIconAnimListener shows them.
        mBtnApp[0].setVisibility(INVISIBLE);
        mBtnApp[1].setVisibility(INVISIBLE);
        mBtnApp[2].setVisibility(INVISIBLE);
        mBtnApp[3].setVisibility(INVISIBLE);

        // Starts lower by the difference of the two water heights, e.g. 900 - 300 = 600 px, and
        // accelerates up to its laid-out position.
        mWaterInAnimation =
                new TranslateAnimation(0, 0, (mMaxHeightShortWidgetMode - mMaxHeightFullWidgetMode), 0);
        mWaterInAnimation.setInterpolator(new AccelerateInterpolator(3));
        mWaterInAnimation.setDuration(WAVE_ANIMATION_DURATION);
        mWaterInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                L.t(TAG);
                // Blocks the music widget from popping in until the slide is over.
                mReadyToShowMusic = false;
                startWave();
                mOrientationChange = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                L.t(TAG);
                // Undoes the INVISIBLE that animateViewOut sets when its slide starts.
                setVisibility(VISIBLE);
                mReadyToShowMusic = true;
                // A track that started while the view was hidden is shown now, since
                // updateMusicControl only shows the widget when mReadyToShowMusic is true.
                if (mMusicPlaying) {
                    updateMusicControl(null, RemoteControlClient.PLAYSTATE_PLAYING);
                }
            }

        });
        startAnimation(mWaterInAnimation);
        // Clears any unfinished out animation on each button before the in animation starts.
        for (BadgeImageView v : mBtnApp) {
            v.clearAnimation();
            v.repaintBadgeCount();
        }
        // Buttons 0 and 3 start after 250 ms and buttons 1 and 2 after 350 ms; one alpha animation
        // instance is added to both sets.
        if(mAniInInit == false) {
            Animation alphaAnim = new AlphaAnimation(0, 1);
            OvershootInterpolator interpolator = new OvershootInterpolator();
            Animation translateAnim = new TranslateAnimation(0, 0,
                    (mMaxHeightShortWidgetMode - mMaxHeightFullWidgetMode), 0);
            translateAnim.setStartOffset(BUTTON_ANIMATION_DELAY_FAST);
            translateAnim.setDuration(BUTTON_ANIMATION_DURATION);

            Animation translateAnim1 = new TranslateAnimation(0, 0,
                    (mMaxHeightShortWidgetMode - mMaxHeightFullWidgetMode), 0);
            translateAnim1.setStartOffset(BUTTON_ANIMATION_DELAY_SLOW);
            translateAnim1.setDuration(BUTTON_ANIMATION_DURATION);

            mAnimationInAniSet = new AnimationSet(true);
            mAnimationInAniSet.addAnimation(translateAnim);
            mAnimationInAniSet.addAnimation(alphaAnim);
            mAnimationInAniSet.setInterpolator(interpolator);
            // Each set's listener makes its pair of buttons visible when the set ends.
            mAnimationInAniSet.setAnimationListener(new appIconAnimListener(mBtnApp[0], mBtnApp[3], View.VISIBLE));

            mAnimationInAniSet1 = new AnimationSet(true);
            mAnimationInAniSet1.addAnimation(translateAnim1);
            mAnimationInAniSet1.addAnimation(alphaAnim);
            mAnimationInAniSet1.setInterpolator(interpolator);
            mAnimationInAniSet1.setAnimationListener(new appIconAnimListener(mBtnApp[1], mBtnApp[2], View.VISIBLE));
            mAniInInit = true;
        }
        // Each set is shared by two buttons, so both buttons in a pair run the same timing.
        mBtnApp[0].startAnimation(mAnimationInAniSet);
        mBtnApp[3].startAnimation(mAnimationInAniSet);
        mBtnApp[1].startAnimation(mAnimationInAniSet1);
        mBtnApp[2].startAnimation(mAnimationInAniSet1);
    }

    private Runnable mWaterOutRunnable;

    /**
     * Scales out the music widget if shown, stops the wave and hides the view when the slide
     * starts, slides everything down and posts r once the slide ends; the buttons drop in two
     * staggered pairs and end invisible.
     */
    public void animateViewOut(final Runnable r) {
        // The music widget is only animated out when it is on screen.
        if (mMusicWidget.getVisibility() == VISIBLE) {
            ScaleAnimation ani = new ScaleAnimation(1, 0, 1, 0, mMusicWidget.getWidth() / 2,
                    mMusicWidget.getHeight() / 2);
            ani.setDuration(MUSIC_ANIMATION_DURATION);
            ani.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    L.t(TAG);
                    mOrientationChange = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    L.t(TAG);
                    mMusicWidget.setVisibility(INVISIBLE);
                }
            });
            mMusicWidget.startAnimation(ani);
        }
        // The previous out animation is reset and loses its listener before a new one replaces it.
        cleanAnimation(mWaterOutAnimation);
        mWaterOutAnimation =
                new TranslateAnimation(0, 0, 0, (mMaxHeightShortWidgetMode - mMaxHeightFullWidgetMode));
        mWaterOutAnimation.setDuration(WAVE_ANIMATION_DURATION);
        mWaterOutAnimation.setInterpolator(new AccelerateInterpolator());
        // The slide waits 250 - 50 = 200 ms, so the buttons begin dropping first.
        mWaterOutAnimation.setStartOffset(WAVE_ANIMATION_DURATION-50);
        // Kept in a field, so a second call before the slide ends replaces the action and only the
        // latest one runs.
        mWaterOutRunnable = r;
        mWaterOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The view goes invisible when the slide starts, which stops the wave thread from
                // redrawing it while it moves.
                stopWave();
                setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mWaterOutRunnable != null) {
                    // Posted rather than run directly, so the action runs after this animation
                    // callback has returned.
                    post(mWaterOutRunnable);
                    mWaterOutRunnable = null;
                }
            }

        });
        startAnimation(mWaterOutAnimation);

        // Buttons hidden by an earlier animation are made visible again so the drop is drawn.
        for (BadgeImageView view : mBtnApp) {
            view.clearAnimation();
            view.setVisibility(VISIBLE);
        }
        // Buttons 0 and 3 fall at once, and buttons 1 and 2 start 100 ms later; each falls the
        // full short-mode water height.
        if (mAniOutInit == false) {
            Animation alphaAnim = new AlphaAnimation(0, 1);
            AnticipateOvershootInterpolator interpolator=new AnticipateOvershootInterpolator();
            Animation translateAnim = null;
            mAnimationOutAniSet = new AnimationSet(true);
            // Moves from the current position down by the whole short-mode water height.
            translateAnim = new TranslateAnimation(0, 0, 0, mMaxHeightShortWidgetMode);
            translateAnim.setDuration(BUTTON_ANIMATION_DURATION);

            Animation translateAnim1 = null;
            mAnimationOutAniSet1 = new AnimationSet(true);
            translateAnim1 = new TranslateAnimation(0, 0, 0, mMaxHeightShortWidgetMode);
            // Delays the second pair by 100 ms.
            translateAnim1.setStartOffset(BUTTON_ANIMATION_OUT_DELAY_SLOW);
            translateAnim1.setDuration(BUTTON_ANIMATION_DURATION);

            mAnimationOutAniSet.addAnimation(translateAnim);
            mAnimationOutAniSet.addAnimation(alphaAnim);
            mAnimationOutAniSet.setInterpolator(interpolator);
            mAnimationOutAniSet.setAnimationListener(new appIconAnimListener(mBtnApp[0], mBtnApp[3], View.INVISIBLE));

            mAnimationOutAniSet1.addAnimation(translateAnim1);
            mAnimationOutAniSet1.addAnimation(alphaAnim);
            mAnimationOutAniSet1.setInterpolator(interpolator);
            mAnimationOutAniSet1.setAnimationListener(new appIconAnimListener(mBtnApp[1], mBtnApp[2], View.INVISIBLE));
            mAniOutInit = true;
        }
        mBtnApp[0].startAnimation(mAnimationOutAniSet);
        mBtnApp[3].startAnimation(mAnimationOutAniSet);

        mBtnApp[1].startAnimation(mAnimationOutAniSet1);
        mBtnApp[2].startAnimation(mAnimationOutAniSet1);
    }

    /**
     * Only acts in short mode; after the out animation it switches to full widget mode, notifies
     * the callback and shows the view again.
     */
    public void doExtendWidget() {
        L.t(TAG);
        hideTips();
        // A repeated swipe while already in full mode does nothing.
        if(!mFullWidgetMode) {
            animateViewOut(new Runnable() {
                @Override
                public void run() {
                    setExtendWidgetMode(true);
                    if (mActionCallback != null) {
                        mActionCallback.doExtendWidget();
                    }
                    setVisibility(VISIBLE);
                }
            });
        }
    }

    /**
     * Cancels a pending mUnExtendRunnable posted by doUnExtendWidget.
     */
    public void clearRunnable() {
        removeCallbacks(mUnExtendRunnable);
    }

    /**
     * Starts the extend-mode button's frame animation and tells the callback to leave the widget;
     * doUnExtendWidget posts it.
     */
    private Runnable mUnExtendRunnable = new Runnable() {
        @Override
        public void run() {
            L.t(TAG, "mUnExtendRunnable");
            if (mAniBtnExtendMode != null) {
                mAniBtnExtendMode.start();
            }
            if (mActionCallback != null) {
                mActionCallback.doUnExtendWidget();
            }
        }
    };

    /**
     * Only acts in full mode: it stops the wave, restores the short layout, then posts the
     * callback step.
     */
    public void doUnExtendWidget() {
        L.t(TAG);
        hideTips();
        if (mFullWidgetMode) {
            stopWave();
            setExtendWidgetMode(false);
            // A zero delay still defers the step until the current touch or click handling has
            // returned.
            postDelayed(mUnExtendRunnable, 0);
        }
    }

    /**
     * Runs the out animation, then hands unlocking to the callback.
     */
    private void doUnlock() {
        L.d(TAG);
        hideTips();
        animateViewOut(new Runnable() {
            @Override
            public void run() {
                if (mActionCallback != null) {
                    mActionCallback.doUnlock();
                }
            }
        });
    }

    /**
     * Sends the media key for the tapped control; every tap first resets the user-activity timer
     * so the screen does not time out.
     */
    private View.OnClickListener mMusicControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // userActivity counts the tap as user activity for the power manager.
            mPowerManager.userActivity(SystemClock.uptimeMillis(), false);
            switch (v.getId()) {
                case R.id.music_previous:
                    L.i(TAG, "music control previous");
                    sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    break;
                case R.id.music_play_pause:
                    // Shows the play icon at once when pausing active music; the switch back to
                    // pause comes from the playback state callback.
                    if (mAudioManager.isMusicActive()) {
                        mMusicPlayPause.setImageResource(R.drawable.ic_av_play);
                    }
                    L.i(TAG, "music control play/pause");
                    sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    break;
                case R.id.music_next:
                    L.i(TAG, "music control next");
                    sendKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
                    break;
                default:
                    L.d(TAG, "music control unknown view click");
                    break;
            }
        }
    };

    /**
     * Stores the index and runs the out animation; the runnable reads the field when it runs, so a
     * later call made before then changes which app is launched.
     */
    private void doAppLaunch(int index) {
        hideTips();
        // The stored index selects the component passed to the callback.
        mLastLaunchAppIndex = index;
        animateViewOut(new Runnable() {
            @Override
            public void run() {
                if (mActionCallback != null && mLastLaunchAppIndex != -1) {
                    mActionCallback
                            .doAppLaunch(mLastLaunchAppIndex, mAppShortcuts[mLastLaunchAppIndex]);
                }
            }
        });
    }

    /**
     * Launches without an out animation, straight through the callback.
     */
    private void doSecureCameraLaunch() {
        hideTips();
        if (mActionCallback != null) {
            mActionCallback.doSecureCameraLaunch();
        }
    }

    /**
     * Animates out first, then hands the call to the callback.
     */
    private void doEmergencyCall() {
        L.d(TAG);
        hideTips();
        animateViewOut(new Runnable() {
            @Override
            public void run() {
                if (mActionCallback != null) {
                    mActionCallback.doEmergencyCall();
                }
            }
        });
    }

    /**
     * Returns the first button whose grown hit area contains the point, checking in index order,
     * or -1; where grown areas overlap, the lower index wins.
     */
    private int hitAppArea(int x, int y) {
        for (int index = 0; index < LiquidConstants.NUM_BUTTON; index++) {
            if (mBtnAppArea[index].contains(x, y)) {
                L.t(TAG, "touch from Button App%d", index);
                return index;
            }
        }
        return -1;
    }

    /**
     * Handles the drag started from a button in handleGesture. The dragged button is hidden while
     * its shadow moves; a drop farther than the threshold from the touch-down point unlocks or
     * launches, and a nearer drop on a button shows a ripple hint.
     */
    private View.OnDragListener mOnDragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();

            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    L.t(TAG, "View 0x%x ACTION_DRAG_STARTED", v.getId());
                    // Hides the original so only the drag shadow is seen.
                    if (mDraggingItem != -1) {
                        mBtnApp[mDraggingItem].setVisibility(INVISIBLE);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    L.t(TAG, "View 0x%x ACTION_DRAG_ENTERED", v.getId());
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                // For example, a drag from (100,1500) to (100,1100) is 400 px, which acts whenever
                // the threshold is below that.
                case DragEvent.ACTION_DROP:
                    L.t(TAG, "View 0x%x ACTION_DROP", v.getId());
                    // Measures from mPrevX and mPrevY, which handleGesture set on ACTION_DOWN.
                    int distance = calcDistance(event.getX(), event.getY());
                    if (distance > mDistanceThreshold) {
                        L.t(TAG, "movement over thresold %d from (%d,%d)",
                                mDistanceThreshold, mPrevX, mPrevY);
                        if (mPrevX == -1 || mPrevY == -1) {
                            break; // not valid
                        }
                        if (mDraggingItem == LiquidConstants.BUTTON_UNLOCK_INDEX) {
                            doUnlock();
                        } else {
                            doAppLaunch(mDraggingItem);
                        }
                    } else {
                        // A short drop over a button is treated as a tap, and the ripple is
                        // centred on that button.
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        int idx = hitAppArea(x, y);
                        if (idx != -1) {
                            rippleX = mBtnAppArea[idx].centerX();
                            rippleY = mBtnAppArea[idx].centerY();
                            showTips(false);
                        }
                    }
                    // Restores the dragged button after a drop; DRAG_ENDED does the same for drags
                    // that end without a drop here.
                    if (mDraggingItem != -1) {
                        View view = mBtnApp[mDraggingItem];
                        view.setPressed(false);
                        view.setVisibility(VISIBLE);
                        mDraggingItem = -1;
                    }
                    mPrevX = mPrevY = -1;
                    break;
                // Both cleanups set mDraggingItem to -1, so the one that runs second finds nothing
                // left to restore.
                case DragEvent.ACTION_DRAG_ENDED:
                    L.t(TAG, "View 0x%x ACTION_DRAG_ENDED", v.getId());
                    if (mDraggingItem != -1) {
                        View view = mBtnApp[mDraggingItem];
                        view.setPressed(false);
                        view.setVisibility(VISIBLE);
                        mDraggingItem = -1;
                    }
                    mPrevX = mPrevY = -1;
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    L.t(TAG, "View 0x%x ACTION_DRAG_EXITED", v.getId());
                    break;
                default:
                    L.t(TAG, "unknown action = %d by View 0x%x", action, v.getId());
                    break;
            }
            // Returning true, and in particular for ACTION_DRAG_STARTED, keeps this view receiving
            // the rest of the drag's events.
            return true;
        }
    };

    /**
     * Straight-line distance in whole pixels from the touch-down point, e.g. (100,1500) to
     * (400,1100) gives dx 300, dy 400 and 500; it returns 0 when no start point is stored.
     */
    private int calcDistance(float x, float y) {
        int distance = 0;
        if (mPrevX != -1 && mPrevY != -1) {
            int deltaX = Math.abs((int) x - mPrevX);
            int deltaY = Math.abs((int) y - mPrevY);
            // Coordinates are cut to int before squaring, and the root is truncated.
            distance = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            L.d(TAG, "%d,%d -> %d,%d, distance = %d", mPrevX, mPrevY, (int) x, (int) y, distance);
        }
        return distance;
    }
    /**
     * Index of the button being dragged, or -1 when no drag is active.
     */
    private int mDraggingItem = -1;

    /**
     * Button index read by the pending launch runnable, or -1.
     */
    private int mLastLaunchAppIndex = -1;
    private PowerManager mPowerManager;
    private Context mContext;
    private boolean mFullWidgetMode = false;
    private Vibrator mVibrator = null;
    private Wave mWave = null;
    private OrientationEventListener mOrientationEventListener;
    private LockscreenStartupService.ActionCallback mActionCallback;
    private HandlerThread mHandlerThread;
    private ViewGroup mAppArea;
    /**
     * Set on the UI thread by touches and tilt changes; the wave thread reads and clears it to
     * restart the wave's motion.
     */
    private boolean mOrientationChange = false;
    private PorterDuffXfermode mPorterDuffXfermodeClear;
    private PorterDuffXfermode mPorterDuffXfermodeSrc;

    /**
     * Per-tick state of the wave loop: freq starts at 40 and drops by 1 every sixth tick, a touch
     * or tilt change resets it to 40, and once it has reached 0 after an update at 0 the loop
     * skips updates and invalidation.
     */
    private Runnable mWaveRedrawRunnable  = new Runnable() {
        int freq = 40;
        int lastFreq = 0;
        int decreaseCount = 0;

        @Override
        public void run() {
            // Re-posts itself before any early return, so the loop keeps ticking every
            // WAVE_TIMER_DELAY (16 ms) even while idle. Only stopWave ends it, by removing
            // callbacks and quitting the looper.
            synchronized (syncHandle)
            {
                mWaveRedrawHandler.postDelayed(mWaveRedrawRunnable, Wave.WAVE_TIMER_DELAY);
            }
            if (mWave == null) {
                return;
            }
            synchronized (mWave)
            {
                // decreaseCount cycles 1 to 5 then 0, so freq falls once every six ticks, taking
                // 240 ticks to fall from 40 to 0.
                decreaseCount++;
                decreaseCount = decreaseCount % 6;
                if (decreaseCount == 0) {
                    freq--;
                }
                // Touches and tilt changes reset the frequency to its maximum.
                if (mOrientationChange) {
                    freq = 40;
                    mOrientationChange = false;
                }
                if (freq < 0) {
                    freq = 0;
                }
                // When freq first reaches 0, lastFreq is still 1, so one last update at 0 runs;
                // after that both are 0 and every tick returns early.
                if ((lastFreq == 0) && (freq == 0)) {
                    return;
                }else {
	                mWave.update(freq, freq - 10);
	                lastFreq = freq;
                }
            }
            // Only the water rectangle is invalidated, and postInvalidate allows this call from
            // the wave thread.
            Rect r = mCurrentMaxWaterRect;
            postInvalidate(r.left, r.top, r.right, r.bottom);
        }

    };

    /**
     * Switches visible controls for the mode and then recomputes the water rectangle with that
     * mode's tilt limit.
     */
    public void setExtendWidgetMode(boolean b) {
        L.d(TAG, "" + b);
        // mFullWidgetMode is set before calcRect, which reads it to choose the water height and
        // top.
        if (b == true) {
            mAppArea.setVisibility(View.GONE);
            mBtnEmergencyCall.setVisibility(View.INVISIBLE);
            mExtendModeUnlockSpace.setVisibility(View.VISIBLE);
            mFullWidgetMode = true;
            calcRect(mMaxDegreeFullWidgetMode, mCurrentMaxWaterRect);
        } else {
            mAppArea.setVisibility(View.VISIBLE);
            mBtnEmergencyCall.setVisibility(View.VISIBLE);
            mExtendModeUnlockSpace.setVisibility(View.GONE);
            mFullWidgetMode = false;
            calcRect(mMaxDegreeShortWidgetMode, mCurrentMaxWaterRect);
        }
        invalidate();
    }

    /**
     * Records the touch-down point, and on lift-off leaves full widget mode if the finger moved
     * past the threshold in any direction. It runs from onTouchEvent in full mode and from the
     * extend-mode button's touch listener.
     */
    private void handleFullWidgetModeGesture(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mPrevX = (int) event.getX();
            mPrevY = (int) event.getY();
        }
        if (action == MotionEvent.ACTION_UP) {
            int distance = calcDistance(event.getX(), event.getY());
            // The start point is cleared after each lift-off, so the next gesture needs a fresh
            // ACTION_DOWN.
            if (distance > mDistanceThreshold) {
                L.d(TAG, "movement over thresold from (%d,%d),  unextend widget", mPrevX, mPrevY);
                doUnExtendWidget();
            }
            mPrevY = -1;
            mPrevX = -1;
        }
    }

    /**
     * On ACTION_DOWN over a button, it vibrates and starts a platform drag with that button; the
     * drag listener then finishes the gesture. On lift-off elsewhere, a long swipe opens the
     * widget or unlocks, and a short tap on the water shows a hint.
     */
    private void handleGesture(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mPrevX = (int) event.getX();
            mPrevY = (int) event.getY();
            L.d(TAG, "action down action id %d", event.getPointerId(0));
            // The down point stays stored so the drop can measure its distance from it.
            int appIndex = hitAppArea(mPrevX, mPrevY);
            if (appIndex != -1) {
                for (ImageView v : mBtnApp) {
                    v.setVisibility(VISIBLE);
                    v.setPressed(false);
                }

                // A plain-text ClipData with empty label and text is created; the drag listener
                // uses only positions and mDraggingItem.
                ClipData data = ClipData.newPlainText("", "");
                View view = mBtnApp[appIndex];
                view.setPressed(true);
                vibrate();
                DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                // The button is passed as the shadow and as local state; its pressed flag is set
                // only around the start of the drag.
                view.startDrag(data, shadowBuilder, view, 0);
                view.setPressed(false);
                mDraggingItem = appIndex;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // The lift-off point becomes the ripple position in case a hint is shown.
            rippleX = event.getX();
            rippleY = event.getY();
            int distance = calcDistance(event.getX(), event.getY());

            L.d(TAG, "action up action id %d", event.getPointerId(0));
            // Acts only when the first pointer has id 0; the start point decides between opening
            // the widget and unlocking.
            if (distance > mDistanceThreshold && event.getPointerId(0) == 0) {
                if (mWidgetRect.contains(mPrevX, mPrevY)) {
                    doExtendWidget();
                } else {
                    L.d(TAG, "movement over thresold from (%d,%d),  unlocking", mPrevX, mPrevY);
                    doUnlock();
                }
            } else {
                // A short tap counts only in short mode and only on the water, e.g. with a 1920 px
                // view and 900 px of water, below y = 1020.
                if (!mFullWidgetMode && mPrevY > (getHeight() - mMaxHeightShortWidgetMode)) {
                    showTips(true);
                }
            }
            mPrevY = -1;
            mPrevX = -1;
        }
        // The masked action is needed because ACTION_POINTER_DOWN carries the pointer index in its
        // upper bits.
        int actionType = action & MotionEvent.ACTION_MASK;
        if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
            L.d(TAG, "multiple point down, reset position");
            mPrevY = -1;
            mPrevX = -1;
        }

        // Every touch event resets the user-activity timer, so the screen stays on while in use.
        mPowerManager.userActivity(SystemClock.uptimeMillis(), false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Consumes every event and routes it by mode; each event also wakes the wave.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mFullWidgetMode) {
            handleGesture(event);
        } else {
            handleFullWidgetModeGesture(event);
        }
        // Touching stirs the water, because the redraw loop resets its frequency when it sees this
        // flag.
        mOrientationChange = true;
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private Rect mCurrentMaxWaterRect = new Rect();

    private double mDrawDelta = 0;
    /**
     * Computes the region the wave thread invalidates: the whole view in full mode, and in short
     * mode the bottom area from the water height plus the tilt rise and 20 px.
     */
    private void calcRect(int d, Rect outRect) {
        int w = getWidth();
        int h = getHeight();
        int waterHeight;
        if (mFullWidgetMode) {
            waterHeight = mMaxWindowHeightFullWidgetMode;
        } else {
            waterHeight = mMaxHeightShortWidgetMode;
        }

        // For example, d = 30 and w = 1080 give tan 30° × 540 + 20 ≈ 332 px of headroom.
        double delta = Math.tan(Math.toRadians(d))
                * w / 2 + 20;
        outRect.left = 0;
        outRect.right = w;

        // With h = 1920 and a water height of 900, the short-mode top is (int)(1920 - 900 - 332) =
        // 688.
        if (mFullWidgetMode) {
            outRect.top = 0;
        } else {
            outRect.top = (int) (h - waterHeight - delta);
        }

        outRect.bottom = h;
    }

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fetches the vibrator again if the reference is null, then vibrates for VIBRATE_DURATION
     * milliseconds.
     */
    private void vibrate() {
        L.t(TAG, "vibrator ");
        if (mVibrator == null) {
            mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        mVibrator.vibrate(VIBRATE_DURATION);//vibrate VIBRATE_DURATION ms
    }

    /**
     * Default shift, replaced in initUI by the water_surface_diff dimension.
     */
    private int mSurfaceDif = 40;
    private Handler mWaveRedrawHandler;

    /**
     * Clears the canvas, eases the rendered tilt toward the target, then rotates about the centre
     * of the water top and shifts left by mDrawDelta before drawing the wave.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        final int viewW = getWidth();
        final int viewH = getHeight();
        final int maxWaterHeight;
        if (mFullWidgetMode) {
            maxWaterHeight = mMaxHeightFullWidgetMode;
        } else {
        	maxWaterHeight = mMaxHeightShortWidgetMode;
        }
        final float x = viewW / 2;
        final float y = viewH - maxWaterHeight;
        // CLEAR wipes the whole canvas; SRC is set back so the wave replaces pixels rather than
        // blending with them.
        mPaint.setXfermode(mPorterDuffXfermodeClear);
        canvas.drawPaint(mPaint);
        mPaint.setXfermode(mPorterDuffXfermodeSrc);
        canvas.save();
        // Targets at 180 or above become negative tilts, e.g. 340 eases toward -20; each frame
        // covers 20 % of the gap.
        if (mCurrentOrientation < 180) {
            lastRenderDegree += ((mCurrentOrientation - lastRenderDegree) * 0.2f);
        } else {
            lastRenderDegree += ((mCurrentOrientation - 360 - lastRenderDegree) * 0.2f);
        }
        // The int field truncates each step, e.g. toward 20 it goes 0, 4, 7, 9 and stops at 16
        // once the gap is under 5.
        if (lastRenderDegree > maxWaterHeight) {
        	lastRenderDegree = maxWaterHeight;
        } else if (lastRenderDegree < -maxWaterHeight) {
        	lastRenderDegree = -maxWaterHeight;
        }
        // Rotates against the tilt around (viewW/2, viewH - maxWaterHeight), the middle of the
        // water's top edge.
        canvas.rotate(-lastRenderDegree, x, y);
        // Moves the wave down to the water top, plus mSurfaceDif times |sin| of the tilt, so a
        // tilted surface sits lower.
        canvas.translate((float) -mDrawDelta, (float) (mSurfaceDif
                * Math.abs(Math.sin(Math.toRadians(lastRenderDegree)))) + y);
        mWave.draw(canvas);
        canvas.restore();
    }

    /**
     * Reads bubble-notification counts for each configured shortcut into an array with one slot
     * per button; slots without a component stay 0, and doUpdate also sets the badges, which must
     * happen on the UI thread.
     */
    public int[] updateShortcutCount(boolean doUpdate) {
        BubbleNotificationUtils.initBubbleNotify();
        BubbleNotificationUtils.loadFromSettingProvider(mContext);
        int[] counts = new int[LiquidConstants.NUM_BUTTON];
        // Only shortcut slots are filled; any other slot, such as unlock, keeps 0.
        for (int i = 0; i < LiquidConstants.NUM_SHORTCUT; i++) {
            ComponentName component = mAppShortcuts[i];
            if (component != null) {
                int count = BubbleNotificationUtils.getBubbleNotifyCount(component);
                L.d(TAG, "update comp %s count to %d", component, count);
                counts[i] = count;
                // LoadIconTask passes false because it runs off the UI thread.
                if(doUpdate) {
                    mBtnApp[i].setBadgeCount(count);
                }
            }
        }
        return counts;
    }

    /**
     * Stores the text even before the view exists, so onLayout can apply it later; null leaves the
     * view unchanged.
     */
    public void setCarrierText(String t) {
        L.d(TAG, "" + t);
        mCarrierText = t;
        // Selection is set with the text, which a marquee-ellipsized TextView needs in order to
        // scroll.
        if (mCarrierTextView != null && mCarrierText != null) {
            mCarrierTextView.setText(mCarrierText);
            mCarrierTextView.setSelected(true);
        }
    }
}
