/*
 * Tests the record player that RecordPlayService hands out through its local binder, with
 * Robolectric's media player shadow playing a registered data source instead of a file. bindPlayer
 * creates the service, binds to it and installs a listener that writes each callback into heard as
 * a string. Each test registers how the source behaves, starts play, advances the main looper and
 * then compares heard.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvania.crm.service.RecordPlayService;
import com.elvania.crm.util.RecordPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The services that work without the CRM server, started or bound as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Only registered with ShadowMediaPlayer in each test; no file is read.
     */
    private static final String RECORDING = "/sdcard/crm/record/call_42.amr";

    private final List<String> heard = new ArrayList<>();
    private ServiceController<RecordPlayService> controller;

    @Test
    public void recordPlayServicePlaysARecordingAndStopsWhenDestroyed() {
        // Gives the source a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RECORDING), new ShadowMediaPlayer.MediaInfo(3000, 0));
        RecordPlayer player = bindPlayer();
        player.setPosition(2);
        player.startPlay(RECORDING, 5000);
        idleFor(1000);

        // The second number is the 3000 the player reports as total, and position 2 comes back as
        // it was set.
        assertTrue(heard.contains("playing 2 3000 " + RECORDING));
        // One second of looper time has passed, so playback has moved at least 800 ms.
        assertTrue(player.getCurrentPosition() >= 800);

        controller.unbind().destroy();
        int before = heard.size();
        // Five seconds exceed the 3000 ms duration, so a player still running would have
        // completed; after destroy nothing more is heard and the position is back to 0.
        idleFor(5000);
        assertEquals(before, heard.size());
        assertEquals(0, player.getCurrentPosition());
        assertFalse(heard.toString().contains("complete"));
    }

    // ---- the player's branches ----

    @Test
    public void recordingPlayedToItsEndIsReportedComplete() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RECORDING), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecordPlayer player = bindPlayer();
        player.setPosition(0);
        player.startPlay(RECORDING, 1000);
        // Three seconds past a 1000 ms source let completion fire, and it must be the last
        // callback.
        idleFor(3000);
        assertEquals("complete 0 " + RECORDING, heard.get(heard.size() - 1));
    }

    @Test
    public void recordingThatCannotBeReadIsReportedAsAnError() {
        // addException makes setting that source throw the IOException, so play never starts and
        // the error is the only callback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RECORDING), new IOException("no such file"));
        RecordPlayer player = bindPlayer();
        player.setPosition(1);
        player.startPlay(RECORDING, 1000);
        idleFor(1000);
        assertEquals(Arrays.asList("error 1 " + RECORDING), heard);
    }

    /** Creates the service and binds to it as the call-detail and dynamic screens do. */
    private RecordPlayer bindPlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordPlayService.class);
        controller = Robolectric.buildService(RecordPlayService.class, intent).create();
        // onBind is called directly, as bindService would call it, and its binder is cast to the
        // service's LocalBinder.
        RecordPlayService.LocalBinder binder = (RecordPlayService.LocalBinder) controller.get().onBind(intent);
        RecordPlayer player = binder.getService().getRecordPlayer();
        player.setPlayerListener(new RecordPlayer.PlayerListener() {
            @Override
            public void onPlayCompelete(int position, String filePath) {
                heard.add("complete " + position + " " + filePath);
            }

            @Override
            public void onPlaying(int position, int totalSecond, int currentSecond, String filePath) {
                heard.add("playing " + position + " " + totalSecond + " " + filePath);
            }

            @Override
            public void onPlayError(int position, String filePath) {
                heard.add("error " + position + " " + filePath);
            }
        });
        return player;
    }

    /**
     * Advances the main looper's clock and runs the posts due by then; no real time passes.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
