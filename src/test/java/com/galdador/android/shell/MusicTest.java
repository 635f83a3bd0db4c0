package com.galdador.android.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private final List<String> mKeys = new ArrayList<String>();
    private final Binder mSessionBinder = new Binder();
    /**
     * The player's session as its controller reaches it: it handles transport controls and records
     * the media keys that it is sent.
     */
    private final ISessionController mSession = (ISessionController) Proxy.newProxyInstance(
            ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "sendMediaButton":
                        KeyEvent event = (KeyEvent) args[1];
                        mKeys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ")
                                + event.getKeyCode());
                        return true;
                    case "getFlags":
                        return (long) MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
                    case "asBinder":
                        return mSessionBinder;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return null;
                }
            });
    private final MediaController mPlayer =
            new MediaController(mApp, new MediaSession.Token(Process.myUid(), mSession));
    private Keyguard keyguard;

    @Before
    public void showWithAPlayer() throws Exception {
        keyguard = new Keyguard();
        keyguard.show("");
        shadowOf((MediaSessionManager) mApp.getSystemService(Context.MEDIA_SESSION_SERVICE))
                .addController(mPlayer);
        Keyguard.idle(0);
    }

    private void player(String title, int state) {
        if (title != null) {
            shadowOf(mPlayer).executeOnMetadataChanged(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        }
        shadowOf(mPlayer).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(state, 0, 1).build());
        Keyguard.idle(500);
    }

    private int widget() {
        return keyguard.view().findViewById(R.id.music_widget).getVisibility();
    }

    private int playPauseIcon() {
        ImageView button = keyguard.view().findViewById(R.id.music_play_pause);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String title() {
        return ((TextView) keyguard.view().findViewById(R.id.music_title)).getText().toString();
    }

    @Test
    public void theWidgetShowsWhatIsPlayingAndComesBackWithTheView() throws Exception {
        player("First song", PlaybackState.STATE_PLAYING);
        assertEquals(View.VISIBLE, widget());
        assertEquals("First song", title());
        assertEquals(R.drawable.ic_av_pause, playPauseIcon());

        player(null, PlaybackState.STATE_PAUSED);
        assertEquals(R.drawable.ic_av_play, playPauseIcon());
        player(null, PlaybackState.STATE_PLAYING);
        keyguard.swipeFrom(R.id.widget_space);
        keyguard.swipe(0, 10, keyguard.distance() + 10, 10);
        assertEquals(Arrays.asList("doExtendWidget", "doUnExtendWidget"), keyguard.heard);
        assertEquals(View.VISIBLE, widget());

        shadowOf((MediaSessionManager) mApp.getSystemService(Context.MEDIA_SESSION_SERVICE))
                .clearControllers();
        keyguard.shell.dismissUI();
        Keyguard.idle(0);
        keyguard.shell.showUI(false, "");
        Keyguard.idle(0);
        assertEquals("First song", title());
    }

    @Test
    public void eachButtonSendsItsKeyToThePlayer() {
        player("Song", PlaybackState.STATE_PLAYING);
        keyguard.tap(R.id.music_previous);
        keyguard.tap(R.id.music_play_pause);
        keyguard.tap(R.id.music_next);
        List<String> expected = new ArrayList<String>();
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT}) {
            expected.addAll(Arrays.asList("down " + key, "up " + key));
        }
        assertEquals(expected, mKeys);
    }
}
