package com.galdador.android.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {

    @Test
    public void keyguardShowsTheLockScreenAndASwipeUnlocks() throws Exception {
        Keyguard keyguard = new Keyguard();
        keyguard.show("Galdador Mobile");
        assertEquals(1920, keyguard.window().getHeight());
        assertEquals("Galdador Mobile",
                ((TextView) keyguard.view().findViewById(R.id.carrier_text)).getText().toString());

        int[] from = keyguard.centre(R.id.carrier_text);
        int distance = keyguard.view().getResources().getDimensionPixelSize(R.dimen.launch_distance);
        keyguard.swipe(from[0], from[1], from[0], from[1] - distance - 10);
        assertEquals(Arrays.asList("doUnlock"), keyguard.heard);
        assertNull(keyguard.window());
    }
}
