package com.zenmelix.muzzradio;

import static com.zenmelix.muzzradio.StationHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StationHarness h;

    @Before
    public void setUp() throws Exception {
        h = new StationHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private ViewGroup launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 0 of the content frame is the LinearLayout that onCreate built.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void saveStoresNormalizedUrlAndReloadsTheService() {
        // Spaces around the link check the trim; child 0 is the field and child 1 is Save.
        ViewGroup screen = launch();
        ((EditText) screen.getChildAt(0)).setText("  " + h.stationUrl + " ");
        ((Button) screen.getChildAt(1)).performClick();
        // Stored exactly as the harness link, trimmed and with no prefix, because it already has a
        // scheme.
        assertEquals(h.stationUrl, app().getSharedPreferences("muzz_radio", Context.MODE_PRIVATE).getString("station_url", ""));
        // Robolectric records started services instead of running them, so the reload command can
        // be inspected here.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MuzzRadioService.ACTION_RELOAD_CONFIG, started.getAction());
        assertEquals(MuzzRadioService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void emptyFieldSavesNothing() {
        ViewGroup screen = launch();
        ((EditText) screen.getChildAt(0)).setText("   ");
        ((Button) screen.getChildAt(1)).performClick();
        // A blank field must leave no key, start no service and explain itself in a toast.
        assertFalse(app().getSharedPreferences("muzz_radio", Context.MODE_PRIVATE).contains("station_url"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals("Enter the private station URL first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playPauseAndVolumeSliderSendTheirIntents() {
        ViewGroup screen = launch();
        ((Button) screen.getChildAt(2)).performClick();
        // Child 2 is Play/Pause, which only sends ACTION_TOGGLE.
        assertEquals(MuzzRadioService.ACTION_TOGGLE, shadowOf(app()).getNextStartedService().getAction());
        SeekBar volume = (SeekBar) screen.getChildAt(3);
        // 86 is the 0.86 default × 100, since no volume has been saved yet.
        assertEquals(86, volume.getProgress());
        // Calls the listener directly with fromUser true, because a change made from code passes
        // false and would be ignored; 40 should arrive as 0.4f.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(MuzzRadioService.ACTION_SET_VOLUME, intent.getAction());
        assertEquals(0.4f, intent.getFloatExtra(MuzzRadioService.EXTRA_VOLUME, -1f), 0.001f);
    }

    @Test
    public void showsTheStationsRequestQueuesAndTheTalkClipOnAir() throws Exception {
        // Saved before launch, so the refresh that onCreate starts uses it.
        h.saveStationUrl(h.stationUrl);
        String origin = MainActivity.originFromStationUrl(h.stationUrl);
        // Queues one song and one topic straight through the clients; the expected text shows the
        // station reports the topic as on-air and its clip as a listener request.
        new RadioRequestClient(origin, TOKEN).queue(new RadioRequestClient.SearchResult("song", "paper-moon", "Paper Moon", "", "", "", ""), "r1");
        new TalkRequestClient(origin, TOKEN).queue("electric cars", "t1");
        TextView queues = (TextView) launch().getChildAt(4);
        // Polls, because the text is filled in by the background fetch only after it hands back to
        // the UI thread.
        assertTrue(waitFor(() -> queues.getText().toString().contains("Talk requests"), 5000));
        String text = queues.getText().toString();
        assertTrue(text, text.contains("1. Solar Tide - Paper Moon (queued)"));
        assertTrue(text, text.contains("1. electric cars (on-air)"));
        assertTrue(text, text.contains("On air in Talk: Listener request: electric cars (listener request)"));
    }

    @Test
    public void queueTextSaysWhenTheStationCannotBeAsked() {
        // A link without a token makes the fetch fail, so the error text shows.
        h.saveStationUrl("http://127.0.0.1:" + h.station.port() + "/");
        TextView queues = (TextView) launch().getChildAt(4);
        assertTrue(waitFor(() -> queues.getText().toString().startsWith("Request queues unavailable"), 5000));
    }

    @Test
    public void stationLinksStayInTheWebViewAndOthersOpenOutside() {
        h.saveStationUrl(h.stationUrl);
        // Child 5 is the page, which onCreate loaded with the saved link.
        WebView page = (WebView) launch().getChildAt(5);
        assertEquals(h.stationUrl, shadowOf(page).getLastLoadedUrl());
        String sameOrigin = "http://127.0.0.1:" + h.station.port() + "/schedule";
        // Same origin on another path stays in the WebView and starts no activity.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, sameOrigin));
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Another origin is handed off: true is returned and an ACTION_VIEW intent is started with
        // the same link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/x"));
        Intent outside = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/x", outside.getDataString());
    }

    @Test
    public void stationUrlHelpers() {
        assertEquals("https://radio.example/?token=a", MainActivity.normalizeStationUrl(" radio.example/?token=a "));
        assertEquals("http://radio.example", MainActivity.normalizeStationUrl("http://radio.example"));
        assertEquals("", MainActivity.normalizeStationUrl(null));
        assertEquals("http://127.0.0.1:8765", MainActivity.originFromStationUrl("http://127.0.0.1:8765/x?token=a"));
        assertEquals("https://radio.example", MainActivity.originFromStationUrl("https://radio.example/"));
        // No scheme means no origin.
        assertEquals("", MainActivity.originFromStationUrl("radio.example/x"));
        assertEquals("a b+c", MainActivity.controlTokenFromStationUrl("http://h/?x=1&token=a%20b%2Bc"));
        assertEquals("", MainActivity.controlTokenFromStationUrl("http://h/?x=1"));
        assertEquals("http://h/p?x=1", MainActivity.displayUrl("http://h/p?token=secret&x=1"));
        String id = MainActivity.getOrCreateInstallId(app());
        assertFalse(id.isEmpty());
        // A second call returns the stored id rather than making a new one.
        assertEquals(id, MainActivity.getOrCreateInstallId(app()));
    }
}
