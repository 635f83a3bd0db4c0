package com.galdador.android.shell;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the lock screen as the keyguard does: binds the service, registers a callback that prints
 * what it hears, shows the lock screen with the carrier given as -Dcarrier, then prints the window
 * that the service added and dismisses it. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyguardStart {

    @Test
    public void start() throws Exception {
        Keyguard keyguard = new Keyguard();
        keyguard.show(System.getProperty("carrier", "Carrier"));
        View window = keyguard.window();
        TextView carrier = window.findViewById(R.id.carrier_text);
        System.out.println("window " + window.getWidth() + "x" + window.getHeight() + " at y "
                + keyguard.params().y + ", carrier text `" + carrier.getText() + "`");
        keyguard.shell.dismissUI();
        Keyguard.idle(0);
        System.out.println("window after dismissUI: " + keyguard.window());
    }
}
