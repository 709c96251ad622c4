package com.zenmelix.muzzradio;

import static org.junit.Assert.*;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import station.StandInStation;

/** The rules under the request jobs: the clients' checks and errors, search keys, trusted origins. */
public class RequestRulesTest {
    private StandInStation station;
    private String origin;

    @Before
    public void setUp() throws Exception {
        station = new StandInStation(0, "SECRET", Path.of("stubs/catalogue.tsv"));
        origin = "http://127.0.0.1:" + station.port();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void clientsCheckInputBeforeAnyCallAndDoNotRetryARefusal() throws Exception {
        RadioRequestClient songs = new RadioRequestClient(origin + "//", "SECRET");
        assertThrows(IllegalArgumentException.class, () -> songs.queue(new RadioRequestClient.SearchResult("album", "x", "X", "", "", "", ""), "r1"));
        assertThrows(IllegalArgumentException.class, () -> songs.queue(songs.search("paper").get(0), " "));
        assertThrows(IllegalStateException.class, () -> new RadioRequestClient(origin, " ").status());
        TalkRequestClient talk = new TalkRequestClient(origin, "SECRET");
        assertThrows(IllegalArgumentException.class, () -> talk.queue("  ", "t1"));
        assertThrows(IllegalArgumentException.class, () -> talk.complete(""));
        assertEquals(1, station.log().size());
        assertThrows(java.io.IOException.class, () -> new TalkRequestClient(origin, "WRONG").status());
        assertEquals(2, station.log().size());
        assertThrows(java.io.IOException.class, () -> talk.complete("talk-9"));
        assertEquals(3, station.log().size());
    }

    @Test
    public void queueReceiptsCarryTheSelectionPositionAndQueue() throws Exception {
        RadioRequestClient songs = new RadioRequestClient(origin, "SECRET");
        RadioRequestClient.SearchResult artist = songs.search("lumen").get(0);
        assertEquals("artist", artist.kind);
        assertEquals("Artist", artist.displaySubtitle());
        RadioRequestClient.QueueReceipt receipt = songs.queue(artist, "r1");
        assertEquals("Slow Motion", receipt.selected.title);
        assertEquals(1, receipt.position);
        assertEquals("Lumen Kid", receipt.queue.get(0).artist);
        TalkRequestClient talk = new TalkRequestClient(origin, "SECRET");
        TalkRequestClient.QueueReceipt topic = talk.queue(" tides ", "t1");
        assertEquals("talk-1", topic.requestId);
        assertEquals("tides", topic.topic);
        assertTrue(talk.statusClip().isPlayable());
        assertFalse(new TalkRequestClient.TalkClip(true, "", "t", "/x.wav").isPlayable());
    }

    @Test
    public void searchKeysAndTrustedOrigins() {
        assertEquals("music:rain", RequestModeRouter.searchKey("  Rain ", false));
        assertEquals("talk:rain", RequestModeRouter.searchKey("rain", true));
        assertEquals("", RequestModeRouter.searchKey(" ", true));
        assertTrue(TrustedWebOrigin.matches("https://Radio.example/?token=a", "https://radio.example:443/page"));
        assertFalse(TrustedWebOrigin.matches("https://radio.example/", "http://radio.example/"));
        assertFalse(TrustedWebOrigin.matches("http://127.0.0.1:8765/", "http://127.0.0.1:8766/"));
        assertFalse(TrustedWebOrigin.matches("http://radio.example/", "not a url"));
    }
}
