package com.galdador.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdador.android.shell.utils.LiquidConstants;
import com.galdador.android.shell.utils.Wave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {
    private Keyguard keyguard;

    @Before
    public void show() throws Exception {
        keyguard = new Keyguard();
        keyguard.show("Galdador Mobile");
    }

    private String carrier() {
        return ((TextView) keyguard.view().findViewById(R.id.carrier_text)).getText().toString();
    }

    @Test
    public void keyguardShowsTheLockScreenAndASwipeUnlocks() {
        assertEquals(1920, keyguard.window().getHeight());
        assertEquals("Galdador Mobile", carrier());

        keyguard.swipeFrom(R.id.carrier_text);
        assertEquals(Arrays.asList("doUnlock"), keyguard.heard);
        assertNull(keyguard.window());
    }

    @Test
    public void hideShrinksToTheWaterDismissRemovesAndCarrierFollows() throws Exception {
        keyguard.shell.updateCarrier("Other Mobile");
        Keyguard.idle(0);
        assertEquals("Other Mobile", carrier());

        keyguard.shell.hideUI();
        Keyguard.idle(0);
        WindowManager.LayoutParams params = keyguard.params();
        assertEquals(keyguard.view().getWaveHeight(), params.height);
        assertEquals(1920 - params.height, params.y);

        keyguard.shell.dismissUI();
        Keyguard.idle(0);
        assertNull(keyguard.window());
        keyguard.shell.updateCarrier("Dropped Mobile");
        Keyguard.idle(0);
        assertNull(keyguard.window());
    }

    @Test
    public void aRemovedCallbackHearsNothing() throws Exception {
        keyguard.shell.unregisterCallback(keyguard);
        keyguard.swipeFrom(R.id.carrier_text);
        assertNull(keyguard.window());
        assertEquals(Collections.emptyList(), keyguard.heard);
    }

    @Test
    public void startWithLockBuildsANewWindowAndDestroyRemovesIt() {
        View shown = keyguard.window();
        keyguard.service.onStartCommand(new Intent(), 0, 1);
        Keyguard.idle(0);
        assertSame(shown, keyguard.window());

        keyguard.service.onStartCommand(new Intent().putExtra(LiquidConstants.START_WITH_LOCK, true), 0, 2);
        Keyguard.idle(2000);
        assertNotNull(keyguard.window());
        assertNotSame(shown, keyguard.window());

        keyguard.service.onDestroy();
        assertNull(keyguard.window());
    }

    @Test
    public void aSwipeFromTheWidgetSpaceExtendsAndASwipeOrTapUnExtends() {
        keyguard.swipeFrom(R.id.widget_space);
        assertEquals(Arrays.asList("doExtendWidget"), keyguard.heard);
        assertEquals(View.GONE, keyguard.view().findViewById(R.id.app_area).getVisibility());
        assertEquals(keyguard.view().getWaveHeight(), keyguard.params().height);

        keyguard.swipe(0, 10, keyguard.distance() + 10, 10);
        assertEquals(Arrays.asList("doExtendWidget", "doUnExtendWidget"), keyguard.heard);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, keyguard.params().height);
        assertEquals(View.VISIBLE, keyguard.view().findViewById(R.id.app_area).getVisibility());

        keyguard.heard.clear();
        keyguard.swipeFrom(R.id.widget_space);
        keyguard.tap(R.id.extend_mode_unlock);
        assertEquals(Arrays.asList("doExtendWidget", "doUnExtendWidget"), keyguard.heard);
    }

    @Test
    public void emergencyCallGivesWayThenReachesTheKeyguard() {
        keyguard.tap(R.id.emergency_call);
        assertEquals(Arrays.asList("doEmergencyCall"), keyguard.heard);
        assertNull(keyguard.window());
    }

    @Test
    public void aShortTapShowsTheHintAndASecondFingerUnlocksNothing() {
        View hint = keyguard.view().findViewById(R.id.unlock_hint_text);
        int[] at = keyguard.centre(R.id.carrier_text);
        keyguard.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        keyguard.touch(MotionEvent.ACTION_UP, at[0], at[1] - 10);
        Keyguard.idle(1700);
        assertEquals(View.VISIBLE, hint.getVisibility());
        Keyguard.idle(200);
        assertEquals(View.INVISIBLE, hint.getVisibility());

        keyguard.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        keyguard.touch(MotionEvent.ACTION_POINTER_DOWN, at[0] + 100, at[1]);
        keyguard.touch(MotionEvent.ACTION_UP, at[0], at[1] - keyguard.distance() - 10);
        Keyguard.idle(1000);
        assertEquals(Collections.emptyList(), keyguard.heard);
        assertNotNull(keyguard.window());
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWaterFillsTheBottomOfTheScreen() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        keyguard.view().draw(new Canvas(screen));
        assertEquals(0, Color.alpha(screen.getPixel(10, 100)));
        assertNotEquals(0, Color.alpha(screen.getPixel(10, 1910)));

        // a second wave, as another lock view would own, leaves this one's water drawn
        new Wave(keyguard.view().getContext());
        screen.eraseColor(Color.TRANSPARENT);
        keyguard.view().draw(new Canvas(screen));
        assertNotEquals(0, Color.alpha(screen.getPixel(10, 1910)));
    }
}
