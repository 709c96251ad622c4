package com.zenmelix.muzzradio;

import static com.zenmelix.muzzradio.StationHarness.*;
import static org.junit.Assert.*;

import androidx.media3.common.Player;
import androidx.media3.session.MediaBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private StationHarness h;

    @Before
    public void setUp() throws Exception {
        h = new StationHarness();
        h.saveStationUrl(h.stationUrl);
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void startQueuesLiveItemPollsStatusAndPingsOpen() throws Exception {
        long t0 = System.currentTimeMillis(); long r0 = android.os.SystemClock.uptimeMillis(); idle(4000);
        System.out.println("CLOCK " + (System.currentTimeMillis() - t0) + " " + (android.os.SystemClock.uptimeMillis() - r0));
        h.createService();
        MediaBrowser browser = h.connectBrowser();
        assertEquals(3, browser.getMediaItemCount());
        assertEquals(1, browser.getCurrentMediaItemIndex());
        assertTrue(waitFor(() -> logHas(h.station, "public-status"), 5000));
        assertTrue(waitFor(() -> h.station.pings().stream().anyMatch(p -> p.contains("playerState=open")), 5000));
        h.start(MuzzRadioService.ACTION_PLAY);
        assertTrue(waitFor(() -> browser.isPlaying(), 10000));
        System.out.println(browser.getCurrentMediaItem().localConfiguration);
        System.out.println(notificationText() + " " + actionLabels());
        System.out.println(h.station.log());
    }
}
