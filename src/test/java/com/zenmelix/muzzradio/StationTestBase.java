package com.zenmelix.muzzradio;

import static com.zenmelix.muzzradio.StationHarness.app;
import static com.zenmelix.muzzradio.StationHarness.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.session.MediaBrowser;

import org.junit.After;
import org.junit.Before;

/** A stand-in station with its URL saved, the service and a car browser connected to it. */
abstract class StationTestBase {
    StationHarness h;
    MediaBrowser browser;

    @Before
    public void setUp() throws Exception {
        h = new StationHarness();
        h.saveStationUrl(h.stationUrl);
    }

    @After
    public void tearDown() {
        h.close();
    }

    void connect() throws Exception {
        h.createService();
        browser = h.connectBrowser();
    }

    /** Connects, plays, switches to the given mode action if any, and waits until it plays. */
    void play(String mode) throws Exception {
        connect();
        h.start(MuzzRadioService.ACTION_PLAY);
        if (mode != null) h.start(mode);
        assertTrue(waitFor(() -> browser.isPlaying(), 10000));
    }

    /** A flag of the app's preferences, false when unset. */
    static boolean prefsFlag(String key) {
        return app().getSharedPreferences("muzz_radio", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    String uri() {
        return String.valueOf(browser.getCurrentMediaItem().localConfiguration.uri);
    }
}
