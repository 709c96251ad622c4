package com.zenmelix.muzzradio;

import static com.zenmelix.muzzradio.StationHarness.*;
import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.media3.session.SessionCommand;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends StationTestBase {
    /**
     * Fires notification action N's PendingIntent and delivers the start command it records. By
     * the label order "Rewind,Pause,FF,Talk", 0 rewinds, 1 plays or pauses, 2 skips and 3 switches
     * mode.
     */
    private void press(int action) throws Exception {
        notification().actions[action].actionIntent.send();
        h.deliverStartedServices();
    }

    @Test
    public void startQueuesTheLiveItemPostsTheNotificationPollsAndPingsOpen() throws Exception {
        connect();
        assertEquals(3, browser.getMediaItemCount());
        // Three items with the live one in the middle at index 1; index 2 is used below as a skip.
        assertEquals(1, browser.getCurrentMediaItemIndex());
        assertTrue(uri().startsWith("http://127.0.0.1:" + h.station.port() + "/api/radio/hls/live.m3u8?androidLive="));
        assertTrue(waitFor(() -> logHas(h.station, "public-status"), 5000));
        // The first ping comes before play and reports playerState=open.
        assertTrue(h.station.pings().get(0).contains("playerState=open"));
        h.start(MuzzRadioService.ACTION_PLAY);
        assertTrue(waitFor(() -> browser.isPlaying(), 10000));
        assertEquals("Rewind,Pause,FF,Talk", actionLabels());
    }

    @Test
    public void everyPlayAndPauseRouteReachesThePlayer() throws Exception {
        play(null);
        // Play sets native_play_requested and pause clears it, whichever route is used.
        assertTrue(prefsFlag("native_play_requested"));
        h.start(MuzzRadioService.ACTION_PAUSE);
        assertTrue(waitFor(() -> !browser.isPlaying() && actionLabels().contains("Play"), 3000));
        assertFalse(prefsFlag("native_play_requested"));
        h.start(MuzzRadioService.ACTION_TOGGLE);
        assertTrue(waitFor(() -> browser.isPlaying() && actionLabels().contains("Pause"), 10000));
        press(1);
        assertTrue(waitFor(() -> !browser.isPlaying(), 3000));
        press(1);
        assertTrue(waitFor(() -> browser.isPlaying(), 10000));
        // The expected state is worked out from the state just before each key. Starting while
        // playing: PAUSE gives stopped, PLAY_PAUSE gives playing, PLAY_PAUSE gives stopped, PLAY
        // gives playing.
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY}) {
            boolean playing = browser.isPlaying();
            // A media button intent with only a key-down event.
            h.start(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            boolean expected = key == KeyEvent.KEYCODE_MEDIA_PLAY || (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !playing);
            assertTrue(KeyEvent.keyCodeToString(key), waitFor(() -> browser.isPlaying() == expected, 10000));
        }
        browser.pause();
        assertTrue(waitFor(() -> !browser.isPlaying() && !prefsFlag("native_play_requested"), 3000));
        browser.play();
        assertTrue(waitFor(() -> browser.isPlaying() && prefsFlag("native_play_requested"), 10000));
        // A second play while already playing must not stop playback.
        browser.play();
        idle(1000);
        assertTrue(browser.isPlaying());
        assertTrue(h.station.pings().stream().anyMatch(p -> p.contains("playerState=paused")));
    }

    @Test
    public void acceptedSkipReloadsTheStreamAndShowsTheNewSong() throws Exception {
        play(null);
        h.start(MuzzRadioService.ACTION_NEXT);
        // An accepted skip moves the player to the music stream and puts the new song in the
        // notification.
        assertTrue(waitFor(() -> uri().contains("/api/radio/music-stream") && notificationText().startsWith("Glass Harbor | Velvet Arcade"), 10000));
        assertTrue(logHas(h.station, "android-skip now Velvet Arcade - Glass Harbor"));
        Thread.sleep(1600);
        press(0);
        assertTrue(waitFor(() -> notificationText().startsWith("Neon Rain |"), 10000));
        h.start(MuzzRadioService.ACTION_PREVIOUS);
        idle(500);
        // The rewind reaches the station exactly once.
        assertEquals(1, logCount(h.station, "previous now"));
        // Forward by notification, by custom command and by seeking to item 2 each count as one
        // more android-skip: 2, 3 and 4.
        press(2);
        assertTrue(waitFor(() -> logCount(h.station, "android-skip") == 2, 5000));
        idle(500);
        browser.sendCustomCommand(new SessionCommand(MuzzRadioService.ACTION_NEXT, Bundle.EMPTY), Bundle.EMPTY);
        assertTrue(waitFor(() -> logCount(h.station, "android-skip") == 3, 5000));
        idle(500);
        browser.seekToDefaultPosition(2);
        assertTrue(waitFor(() -> logCount(h.station, "android-skip") == 4, 5000));
        // After the seek to item 2 the player goes back to the live item at index 1 and keeps
        // playWhenReady.
        assertTrue(waitFor(() -> browser.getCurrentMediaItemIndex() == 1 && browser.getPlayWhenReady(), 10000));
    }

    @Test
    public void refusedControlsKeepTheCurrentStream() throws Exception {
        // A wrong token makes the station refuse controls with 403; the notification says so, and
        // the live stream keeps playing.
        h.saveStationUrl("http://127.0.0.1:" + h.station.port() + "/?token=WRONG");
        play(null);
        h.start(MuzzRadioService.ACTION_NEXT);
        assertTrue(waitFor(() -> notificationText().contains("Skip failed - current track is still playing"), 5000));
        assertTrue(logHas(h.station, "secret-control -> 403"));
        Thread.sleep(1600);
        h.start(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        assertTrue(waitFor(() -> notificationText().contains("Rewind failed - current track is still playing"), 5000));
        assertTrue(uri().contains("/api/radio/hls/live.m3u8"));
        assertTrue(browser.isPlaying());
    }

    @Test
    public void modeSwitchesChangeStreamLabelsAndKeepPlaying() throws Exception {
        play(null);
        h.start(MuzzRadioService.ACTION_TALK_MODE);
        // Talk mode sets the flag, plays a talk URI, and the last action label becomes Music.
        assertTrue(prefsFlag("talk_mode_active"));
        assertTrue(waitFor(() -> uri().contains("/api/radio/talk") && browser.isPlaying(), 10000));
        assertTrue(actionLabels().endsWith("Music"));
        browser.sendCustomCommand(new SessionCommand(MuzzRadioService.ACTION_MUSIC_MODE, Bundle.EMPTY), Bundle.EMPTY);
        assertTrue(waitFor(() -> uri().contains("/api/radio/hls/live.m3u8") && browser.isPlaying(), 10000));
        assertFalse(prefsFlag("talk_mode_active"));
        assertTrue(actionLabels().endsWith("Talk"));
        // Notification action 3 switches back to talk, and a ping reports switching-to-talk.
        press(3);
        assertTrue(waitFor(() -> prefsFlag("talk_mode_active") && browser.isPlaying(), 10000));
        assertTrue(waitFor(() -> h.station.pings().stream().anyMatch(p -> p.contains("switching-to-talk")), 3000));
    }

    @Test
    public void volumeIsClampedSavedAndApplied() throws Exception {
        connect();
        // Pairs of {sent, expected}: 0.4 stays 0.4, 1.7 is clamped to 1 and -0.5 to 0; both the
        // player volume and the saved native_volume must match.
        for (float[] c : new float[][] {{0.4f, 0.4f}, {1.7f, 1f}, {-0.5f, 0f}}) {
            h.start(new Intent(app(), MuzzRadioService.class).setAction(MuzzRadioService.ACTION_SET_VOLUME).putExtra(MuzzRadioService.EXTRA_VOLUME, c[0]));
            assertTrue(waitFor(() -> Math.abs(browser.getVolume() - c[1]) < 0.001f, 2000));
            assertEquals(c[1], app().getSharedPreferences("muzz_radio", Context.MODE_PRIVATE).getFloat("native_volume", -1f), 0.001f);
        }
    }

    @Test
    public void reloadQueuesTheNewlySavedStation() throws Exception {
        connect();
        // Port 0 lets the second station take any free port; finally stops it even when an
        // assertion fails.
        StandInStation other = new StandInStation(0, TOKEN, Path.of("stubs/catalogue.tsv"));
        try {
            h.saveStationUrl("http://127.0.0.1:" + other.port() + "/?token=" + TOKEN);
            h.start(MuzzRadioService.ACTION_RELOAD_CONFIG);
            // After the reload the player's URI must point at the newly saved station's port.
            assertTrue(waitFor(() -> uri().startsWith("http://127.0.0.1:" + other.port() + "/api/radio/hls/live.m3u8"), 3000));
        } finally {
            other.stop();
        }
    }

    @Test
    public void listenerPingsCarryPresenceWithoutTheTokenAndEndClosed() throws Exception {
        play(null);
        assertTrue(waitFor(() -> h.station.pings().stream().anyMatch(p -> p.contains("playerState=playing")), 3000));
        String ping = h.station.pings().stream().filter(p -> p.contains("playerState=playing")).findFirst().get();
        String installId = MainActivity.getOrCreateInstallId(app());
        // The ping carries the mode, the title and the same install id as getOrCreateInstallId.
        assertTrue(ping, ping.contains("mode=music") && ping.contains("title=Muzz Radio") && ping.contains("\"installId\":\"" + installId + "\""));
        // JSON may escape '/' as "\/", so that is undone before the station is compared with the
        // token-free link.
        assertTrue(ping, ping.replace("\\/", "/").contains("\"station\":\"http://127.0.0.1:" + h.station.port() + "/\""));
        // The text after "device=" must not contain the token.
        assertFalse(ping, ping.substring(ping.indexOf("device=")).contains(TOKEN));
        h.controller.destroy();
        h.service = null;
        idle(500);
        List<String> pings = h.station.pings();
        // Destroying the controller ends with a last ping that reports playerState=closed.
        assertTrue(pings.get(pings.size() - 1), pings.get(pings.size() - 1).contains("playerState=closed"));
    }

    /** Plays Android Auto's projection: answers CarConnection's query with the connection type. */
    public static class CarProjection extends ContentProvider {
        /**
         * Set by the tests before broadcasting; volatile so the provider sees the new value when
         * it queries from another thread.
         */
        static volatile int type;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row, one column named CarConnectionState, holding the current connection type.
            MatrixCursor cursor = new MatrixCursor(new String[] {"CarConnectionState"});
            cursor.addRow(new Object[] {type});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Changes the answer first, then broadcasts the update so that listeners query again and read
     * it.
     */
    private static void carConnection(int type) {
        CarProjection.type = type;
        app().sendBroadcast(new Intent("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"));
    }

    @Test
    public void carDisconnectPausesThenStopsUnlessTheCarReconnects() throws Exception {
        // Type 2 is CarConnection's projection type, and 0 means not connected; it is set before
        // the provider is registered and playback starts.
        CarProjection.type = 2;
        Robolectric.setupContentProvider(CarProjection.class, "androidx.car.app.connection");
        play(null);
        carConnection(0);
        assertTrue(waitFor(() -> !browser.isPlaying(), 500));
        carConnection(2);
        assertTrue(waitFor(() -> browser.isPlaying(), 10000));
        carConnection(0);
        assertTrue(waitFor(() -> !browser.isPlaying(), 500));
        // Just after a disconnect the player is paused but not yet stopped.
        assertNotEquals(androidx.media3.common.Player.STATE_IDLE, browser.getPlaybackState());
        idle(1300);
        // After a further 1300 ms without a reconnect the player has stopped.
        assertEquals(androidx.media3.common.Player.STATE_IDLE, browser.getPlaybackState());
    }

    @Test
    public void failedHlsStreamReconnectsThroughTheProgressiveStream() throws Exception {
        // The station is stopped before connecting, so the HLS stream fails and the service falls
        // back to the progressive music stream; after resume it plays and the station logs the
        // music stream.
        h.station.stop();
        connect();
        h.start(MuzzRadioService.ACTION_PLAY);
        assertTrue(waitFor(() -> uri().contains("/api/radio/music-stream"), 60000));
        h.station.resume();
        assertTrue(waitFor(() -> browser.isPlaying() && logHas(h.station, "music stream"), 60000));
    }
}
