/*
 * Robolectric tests of the media library as a car head unit sees it through the connected
 * MediaBrowser: the root and its Music and Talk children, song and topic search, opening a result
 * to queue it, and voice play-from-search. Each test connects first. It then checks both what the
 * browser returns and what reached the station's log, counted with logHas and logCount. search and
 * open wrap the two-step Media3 search and the child listing that the request tests use.
 */
package com.zenmelix.muzzradio;

import static com.zenmelix.muzzradio.StationHarness.*;
import static org.junit.Assert.*;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.LibraryResult;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarBrowsingTest extends StationTestBase {
    private static String title(MediaItem item) {
        return String.valueOf(item.mediaMetadata.title);
    }

    /**
     * Media3 search has two steps: search must succeed first, then getSearchResult fetches page 0
     * with up to 20 items.
     */
    private List<MediaItem> search(String query) throws Exception {
        assertEquals(LibraryResult.RESULT_SUCCESS, await(browser.search(query, null)).resultCode);
        return await(browser.getSearchResult(query, 0, 20, null)).value;
    }

    /**
     * Opening an item means listing its children; for a search result the only child is the
     * receipt of queuing it.
     */
    private List<MediaItem> open(MediaItem item) throws Exception {
        return await(browser.getChildren(item.mediaId, 0, 20, null)).value;
    }

    @Test
    public void rootChildrenAndItemsAndChoosingTalkPlaysIt() throws Exception {
        connect();
        LibraryResult<MediaItem> root = await(browser.getLibraryRoot(null));
        // Search is advertised here; the second test shows that a link without a token turns the
        // flag off.
        assertTrue(root.params.extras.getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        ImmutableList<MediaItem> children = await(browser.getChildren(root.value.mediaId, 0, 20, null)).value;
        assertEquals("Muzz Radio Music", title(children.get(0)));
        assertEquals("Muzz Radio Talk", title(children.get(1)));
        assertEquals("Muzz Radio", title(await(browser.getItem("muzz-root")).value));
        assertEquals("Muzz Radio Talk", title(await(browser.getItem("muzz-talk")).value));
        // Setting the Talk child as the media item switches the player to the current talk clip
        // and sets talk_mode_active.
        browser.setMediaItems(ImmutableList.of(children.get(1)));
        browser.prepare();
        browser.play();
        assertTrue(waitFor(() -> browser.isPlaying()
            && browser.getCurrentMediaItem().localConfiguration.uri.toString().contains("/api/radio/talk-stream/current-clip"), 10000));
        assertTrue(prefsFlag("talk_mode_active"));
        // Choosing Music goes back to the HLS live stream and clears the flag. getBoolean defaults
        // to true, so a missing key would also fail.
        browser.setMediaItems(ImmutableList.of(children.get(0)));
        browser.prepare();
        browser.play();
        assertTrue(waitFor(() -> browser.isPlaying() && uri().contains("/api/radio/hls/live.m3u8"), 10000));
        idle(1000);
        assertTrue(browser.getPlayWhenReady());
        assertFalse(app().getSharedPreferences("muzz_radio", Context.MODE_PRIVATE).getBoolean("talk_mode_active", true));
        // Just adding the Talk item, without setting it, also turns talk mode on within 3 s.
        browser.addMediaItems(ImmutableList.of(children.get(1)));
        assertTrue(waitFor(() -> prefsFlag("talk_mode_active"), 3000));
    }

    @Test
    public void searchWithoutATokenIsRefusedAndABlankQueryIsABadValue() throws Exception {
        connect();
        // A blank query is a bad value even while the link still carries a token.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, await(browser.search(" ", null)).resultCode);
        // From here on the link has no token.
        h.saveStationUrl("http://127.0.0.1:" + h.station.port() + "/");
        assertFalse(await(browser.getLibraryRoot(null)).params.extras.getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        assertEquals(LibraryResult.RESULT_ERROR_PERMISSION_DENIED, await(browser.search("rain", null)).resultCode);
        // The refused search never reaches the station.
        assertFalse(logHas(h.station, "request-search"));
    }

    @Test
    public void songRequestIsQueuedOnceAndGetItemAnswersForResultAndReceipt() throws Exception {
        connect();
        List<MediaItem> results = search("rain");
        // "rain" matches two catalogue songs; the first carries full metadata, and its artwork URL
        // is on the station's own origin.
        assertEquals(2, results.size());
        MediaMetadata first = results.get(0).mediaMetadata;
        assertEquals("Neon Rain", String.valueOf(first.title));
        assertEquals("Velvet Arcade", String.valueOf(first.artist));
        assertEquals("Midnight Circuits", String.valueOf(first.albumTitle));
        assertEquals("http://127.0.0.1:" + h.station.port() + "/covers/neon-rain.png", String.valueOf(first.artworkUri));
        // Page 1 with page size 1 is the second result.
        assertEquals("Rain Dance", title(await(browser.getSearchResult("rain", 1, 1, null)).value.get(0)));
        assertEquals("Neon Rain", title(await(browser.getItem(results.get(0).mediaId)).value));
        MediaItem receipt = open(results.get(1)).get(0);
        assertEquals("Queued: Rain Dance", title(receipt));
        assertEquals("Position 1 - plays after the current song", String.valueOf(receipt.mediaMetadata.subtitle));
        // Opening the same result again returns the same receipt.
        assertEquals("Queued: Rain Dance", title(open(results.get(1)).get(0)));
        browser.setMediaItems(ImmutableList.of(results.get(1)));
        idle(500);
        // Open twice plus setMediaItems still leaves a single queue entry in the log, so each
        // result is queued at most once.
        assertEquals(1, logCount(h.station, "queued Rain Dance"));
        assertEquals("Queued: Rain Dance", title(await(browser.getItem(receipt.mediaId)).value));
        // getItem answers for the receipt id too, and a receipt has no children.
        assertTrue(open(receipt).isEmpty());
    }

    @Test
    public void songRequestTheStationCannotTakeSaysNotQueued() throws Exception {
        connect();
        List<MediaItem> results = search("paper");
        // Stopped after the search, so the queue call fails and the receipt says so instead of
        // returning an error.
        h.station.stop();
        assertEquals("Request not queued", title(open(results.get(0)).get(0)));
    }

    @Test
    public void talkRequestIsOfferedWithoutANetworkCallAndQueuedOnce() throws Exception {
        connect();
        h.start(MuzzRadioService.ACTION_TALK_MODE);
        // In talk mode the query is trimmed and offered as one topic, and the search itself sends
        // nothing to the station.
        List<MediaItem> results = search("  city gardens ");
        assertEquals(1, results.size());
        assertEquals("Ask DJ Muzz: city gardens", title(results.get(0)));
        assertFalse(logHas(h.station, "talk-request"));
        MediaItem accepted = open(results.get(0)).get(0);
        assertEquals("Accepted: city gardens", title(accepted));
        assertEquals("Position 1 in the Talk queue", String.valueOf(accepted.mediaMetadata.subtitle));
        browser.addMediaItems(ImmutableList.of(results.get(0)));
        open(results.get(0));
        idle(500);
        // Open, add and open again make a single POST.
        assertEquals(1, logCount(h.station, "POST /api/radio/talk-request ->"));
        h.station.stop();
        // With the station gone a new topic is still offered, since offering needs no network, but
        // opening it reports failure.
        assertEquals("Topic not queued", title(open(search("bees").get(0)).get(0)));
    }

    @Test
    public void voiceRequestsQueueTheFirstSongOrTheTopicAndTellTheSession() throws Exception {
        connect();
        h.playFromSearch("rain");
        // In music mode a voice query queues the first match and tells the session its title and
        // position.
        assertTrue(waitFor(() -> h.sessionEvents.contains("com.zenmelix.muzzradio.REQUEST_QUEUED title=Neon Rain position=1"), 5000));
        h.start(MuzzRadioService.ACTION_TALK_MODE);
        h.playFromSearch("old lighthouses");
        assertTrue(waitFor(() -> h.sessionEvents.contains("com.zenmelix.muzzradio.TALK_REQUEST_QUEUED title=old lighthouses position=1"), 5000));
        // A blank voice query adds no session event and no POST, so the totals stay at 2 and 1.
        h.playFromSearch("  ");
        idle(500);
        assertEquals(2, h.sessionEvents.size());
        assertEquals(1, logCount(h.station, "POST /api/radio/talk-request ->"));
    }
}
