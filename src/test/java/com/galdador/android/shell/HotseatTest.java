package com.galdador.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.shell.utils.LiquidConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HotseatTest {
    private ComponentName mPhone, mMessage, mEmail;

    @Before
    public void installApps() {
        Launcher.register();
        mPhone = Launcher.install("com.example.phone", R.drawable.ic_default_app_phone);
        mMessage = Launcher.install("com.example.message", R.drawable.ic_default_app_message);
        mEmail = Launcher.install("com.example.email", R.drawable.ic_default_app_email);
    }

    private static byte[] png(int colour) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(new int[] {colour, colour, colour, colour}, 2, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The app's own icon in a slot: the top layer of the button's normal state, or null. */
    private static Drawable icon(View button) {
        Drawable state = ((ImageView) button).getDrawable();
        return state == null ? null : ((LayerDrawable) state.getCurrent()).getDrawable(1);
    }

    private void drag(Keyguard keyguard, int from, float toX, float toY) {
        int[] at = keyguard.centre(from);
        keyguard.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        ClipDescription description = new ClipDescription("", new String[] {"text/plain"});
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP,
                DragEvent.ACTION_DRAG_ENDED}) {
            keyguard.view().dispatchDragEvent(DragEvent.obtain(action, toX, toY, 0, 0, 0, null,
                    description, null, null, null, action == DragEvent.ACTION_DROP));
        }
        Keyguard.idle(1000);
    }

    @Test
    public void hotseatRowsFillTheFourSlots() throws Exception {
        ComponentName gone = new ComponentName("com.example.gone", "com.example.gone.Main");
        Launcher.hotseat(0, mPhone, png(0xFF0000FF));
        Launcher.hotseat(1, mMessage, null);
        Launcher.hotseat(2, mPhone, null);
        Launcher.hotseat(3, gone, png(0xFFFF0000));
        Launcher.hotseat(4, mEmail, null);
        Keyguard keyguard = new Keyguard();
        keyguard.show("");
        View view = keyguard.view();

        assertEquals(0xFF0000FF, ((BitmapDrawable) icon(view.findViewById(R.id.app1)))
                .getBitmap().getPixel(0, 0));
        assertNotNull(icon(view.findViewById(R.id.app2)));
        assertNull(((ImageView) view.findViewById(R.id.app3)).getDrawable());
        assertNotNull(icon(view.findViewById(R.id.app4)));
        assertNotNull(((ImageView) view.findViewById(R.id.unlock)).getDrawable());

        keyguard.shell.dismissUI();
        Keyguard.idle(0);
        Settings.System.putInt(view.getContext().getContentResolver(),
                LiquidConstants.SHOW_APP_SHORTCUTS, 0);
        keyguard.show("");
        for (int id : new int[] {R.id.app1, R.id.app2, R.id.app4, R.id.unlock}) {
            assertNull(((ImageView) keyguard.view().findViewById(id)).getDrawable());
        }
    }

    /** The badge that a button paints: its text and background. */
    private static String badge(View button) throws Exception {
        Field field = BadgeImageView.class.getDeclaredField("mBadge");
        field.setAccessible(true);
        TextView badge = (TextView) field.get(button);
        int background = shadowOf(badge.getBackground()).getCreatedFromResId();
        return ((BadgeImageView) button).getBadgeCount() == 0 ? "none" : badge.getText()
                + (background == R.drawable.bg_badge_plus ? "+" : "");
    }

    @Test
    public void badgesShowTheUnreadCountsAndFollowRefresh() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putString(resolver, "bubble_notify", "com.example.phone/.Main=3;"
                + "com.example.message/com.example.message.Main=150;com.example.email/.Main=many");
        Launcher.hotseat(0, mPhone, null);
        Launcher.hotseat(1, mMessage, null);
        Launcher.hotseat(3, mEmail, null);
        Keyguard keyguard = new Keyguard();
        keyguard.show("");
        View view = keyguard.view();
        assertEquals("3", badge(view.findViewById(R.id.app1)));
        assertEquals("99+", badge(view.findViewById(R.id.app2)));
        assertEquals("none", badge(view.findViewById(R.id.app3)));
        assertEquals("none", badge(view.findViewById(R.id.app4)));

        Settings.System.putString(resolver, "bubble_notify", "com.example.email/.Main=12");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(LiquidConstants.ACTION_REFRESH_SHORTCUT));
        Keyguard.idle(0);
        assertEquals("none", badge(view.findViewById(R.id.app1)));
        assertEquals("12", badge(view.findViewById(R.id.app3)));

        BadgeImageView built = new BadgeImageView(view.getContext());
        built.setBadgeCount(5);
        assertEquals("5", badge(built));
    }

    @Test
    public void dragLaunchesUnlocksOrShowsTheHint() throws Exception {
        Launcher.hotseat(1, mMessage, null);
        Keyguard keyguard = new Keyguard();
        keyguard.show("");
        int distance = keyguard.distance();

        int[] at = keyguard.centre(R.id.app2);
        drag(keyguard, R.id.app2, at[0], at[1]);
        View ripple = keyguard.window().findViewById(R.id.unlock_hint_ripple);
        assertEquals(View.VISIBLE, ripple.getVisibility());
        assertEquals(at[0], ripple.getX() + ripple.getWidth() / 2, 1);
        assertEquals(Arrays.asList(), keyguard.heard);

        drag(keyguard, R.id.app2, at[0], at[1] - distance - 10);
        assertEquals(Arrays.asList("doAppLaunch 1 " + mMessage), keyguard.heard);
        assertNull(keyguard.window());

        keyguard.show("");
        at = keyguard.centre(R.id.unlock);
        drag(keyguard, R.id.unlock, at[0], at[1] - distance - 10);
        assertEquals(Arrays.asList("doUnlock"), keyguard.heard);
    }
}
