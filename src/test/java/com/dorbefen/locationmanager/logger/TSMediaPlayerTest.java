/*
 * Checks that a debug sound builds a media player only while the logger's debug setting is on, and
 * builds none for a sound name with no resource. setUp counts each MediaPlayer that Robolectric
 * creates, and setDebug commits the setting through a config editor before each play.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TSMediaPlayerTest {
    private Context context;
    private final AtomicInteger created = new AtomicInteger();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Gives every data source 120 ms of media and no preparation delay, so the shadow player
        // accepts whichever sound the player loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.incrementAndGet());
    }

    private void setDebug(boolean debug) {
        Editor editor = TSConfig.getInstance(context).editFromDefaults();
        editor.logger().setDebug(debug);
        editor.commit();
    }

    @Test
    public void debugSoundsPlayOnlyWhileDebugIsOn() {
        setDebug(false);
        TSMediaPlayer.getInstance().debug(context, "tslocationmanager_chime_short_on");
        assertEquals(0, created.get());

        setDebug(true);
        TSMediaPlayer.getInstance().debug(context, "tslocationmanager_chime_short_on");
        assertEquals(1, created.get());

        // An unknown sound name leaves the count at 1.
        TSMediaPlayer.getInstance().debug(context, "no_such_sound");
        assertEquals(1, created.get());
    }
}
