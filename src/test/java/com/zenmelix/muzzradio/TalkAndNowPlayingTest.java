package com.zenmelix.muzzradio;

import static com.zenmelix.muzzradio.StationHarness.*;
import static org.junit.Assert.*;

import android.app.Notification;

import androidx.media3.common.MediaMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkAndNowPlayingTest extends StationTestBase {
    /** Whether the notification shows the placeholder art, a magenta square. */
    private static boolean showsPlaceholderArt() {
        android.graphics.drawable.Icon icon = notification().getLargeIcon();
        if (icon == null) return false;
        android.graphics.Bitmap art = ((android.graphics.drawable.BitmapDrawable) icon.loadDrawable(app())).getBitmap();
        return art.getPixel(art.getWidth() / 2, art.getHeight() / 2) == android.graphics.Color.rgb(255, 45, 150);
    }

    @Test
    public void talkSkipPlaysTheNextSegment() throws Exception {
        play(MuzzRadioService.ACTION_TALK_MODE);
        assertTrue(uri().contains("/api/radio/talk-stream/current-clip"));
        h.start(MuzzRadioService.ACTION_NEXT);
        assertTrue(waitFor(() -> uri().endsWith("/api/radio/talk-clips/segment-2.wav") && browser.isPlaying(), 1500));
        assertTrue(logHas(h.station, "talk-stream/next?transition=1&token=SECRET"));
        assertTrue(notificationText().startsWith("Talk segment 2 | DJ Muzz - Talk Mode"));
        // A status poll refreshes the labels and keeps the clip playing.
        long polls = logCount(h.station, "talk-stream/status");
        assertTrue(waitFor(() -> logCount(h.station, "talk-stream/status") > polls, 2000));
        idle(200);
        assertTrue(uri().endsWith("/api/radio/talk-clips/segment-2.wav"));
    }

    @Test
    public void talkSkipWithoutANextSegmentSaysSo() throws Exception {
        h.saveStationUrl("http://127.0.0.1:" + h.station.port() + "/?token=WRONG");
        play(MuzzRadioService.ACTION_TALK_MODE);
        h.start(MuzzRadioService.ACTION_NEXT);
        assertTrue(waitFor(() -> notificationText().contains("Talk skip unavailable"), 1500));
        assertTrue(logHas(h.station, "talk-stream/next?transition=1&token=WRONG -> 403"));
    }

    @Test
    public void listenerRequestClipPlaysThenIsCompletedOnceAndTheNextClipLoads() throws Exception {
        play(MuzzRadioService.ACTION_TALK_MODE);
        new TalkRequestClient(MainActivity.originFromStationUrl(h.stationUrl), TOKEN).queue("night trains", "c1");
        assertTrue(waitFor(() -> uri().endsWith("/api/radio/talk-clips/talk-1.wav"), 8000));
        assertTrue(notificationText().startsWith("Listener request: night trains | DJ Muzz - Listener request"));
        assertTrue(waitFor(() -> logHas(h.station, "completed talk-1"), 10000));
        assertTrue(waitFor(() -> uri().contains("/api/radio/talk-clips/segment-"), 5000));
        idle(8000);
        assertEquals(1, logCount(h.station, "completed talk-1"));
    }

    @Test
    public void failedCompletionIsRetriedByTheNextStatusPoll() throws Exception {
        play(MuzzRadioService.ACTION_TALK_MODE);
        new TalkRequestClient(MainActivity.originFromStationUrl(h.stationUrl), TOKEN).queue("night trains", "c1");
        assertTrue(waitFor(() -> uri().endsWith("/api/radio/talk-clips/talk-1.wav"), 8000));
        h.saveStationUrl("http://127.0.0.1:" + h.station.port() + "/?token=WRONG");
        assertTrue(waitFor(() -> logHas(h.station, "talk-request-complete -> 403"), 15000));
        assertTrue(waitFor(() -> notificationText().contains("Retrying Talk request completion"), 1000));
        h.saveStationUrl(h.stationUrl);
        assertTrue(waitFor(() -> logHas(h.station, "completed talk-1"), 15000));
        assertTrue(waitFor(() -> uri().contains("/api/radio/talk-clips/segment-"), 5000));
    }

    @Test
    public void statusFillsNowPlayingArtworkAndProgress() throws Exception {
        play(null);
        assertTrue(waitFor(() -> notificationText().startsWith("Neon Rain"), 40000));
        assertEquals("Neon Rain | Velvet Arcade - Roberta: Velvet Arcade recorded Neon Rain in one take during a thunderstorm,"
            + " and the rain on the studio roof is still audible in the quiet...", notificationText());
        MediaMetadata live = browser.getCurrentMediaItem().mediaMetadata;
        assertEquals("Neon Rain", String.valueOf(live.title));
        assertEquals("Velvet Arcade", String.valueOf(live.artist));
        assertTrue(waitFor(() -> logHas(h.station, "GET /covers/neon-rain.png") && !showsPlaceholderArt(), 3000));
        Notification shown = notification();
        assertEquals(1000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        byte[] carArt = browser.getMediaItemAt(0).mediaMetadata.artworkData;
        assertEquals((byte) 0x89, carArt[0]);
        assertEquals('P', carArt[1]);

        // A song without a fact shows its show; a cover the station lacks gives the placeholder art.
        new RadioRequestClient(MainActivity.originFromStationUrl(h.stationUrl), TOKEN)
            .queue(new RadioRequestClient.SearchResult("song", "slow-motion", "Slow Motion", "", "", "", ""), "r1");
        h.start(MuzzRadioService.ACTION_NEXT);
        assertTrue(waitFor(() -> notificationText().startsWith("Slow Motion"), 10000));
        assertEquals("Slow Motion | Lumen Kid - Muzz Radio - Stand-in Rotation", notificationText());
        assertTrue(waitFor(() -> logHas(h.station, "GET /covers/lost-slow-motion.png -> 404") && showsPlaceholderArt(), 3000));

        // Runs at real speed: the player's clock must keep pace with the clip, which the station
        // sends at real speed, for the switch's checks to find it playing.
        long testSpeed = realMsPerStep;
        realMsPerStep = 50;
        try {
            h.start(MuzzRadioService.ACTION_TALK_MODE);
            assertTrue(waitFor(() -> notificationText().startsWith("Talk segment")
                && notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0, 10000));
        } finally {
            realMsPerStep = testSpeed;
        }
        assertTrue(notificationText().contains("| DJ Muzz - Talk Mode"));
    }

    @Test
    public void musicStatusArrivingAfterASwitchToTalkIsDropped() throws Exception {
        play(null);
        assertTrue(waitFor(() -> logHas(h.station, "public-status"), 3000));
        idle(2000);
        h.start(MuzzRadioService.ACTION_TALK_MODE);
        for (int step = 0; step < 800; step++) {
            idle(50);
            assertFalse(notificationText(), notificationText().contains("Velvet Arcade"));
        }
    }
}
