/*
 * Runs a scripted session read from system properties: "station" is the link typed into the
 * screen, and "actions" is a ';'-separated list in which each step's first word is the command and
 * the rest its argument. After every step, pending start commands are delivered, the clock is
 * idled, and the notification, player, last listing and session events are printed. Finally the
 * screen is reopened to print its queue text, and the player controller is destroyed.
 */
package com.zenmelix.muzzradio;

import static com.zenmelix.muzzradio.StationHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, as Android does: launches MainActivity, types
 * the station URL and presses Save, creates MuzzRadioService and delivers its start commands,
 * connects a MediaBrowser as Android Auto does, then carries out the actions in -Dactions and
 * prints what the notification, the player and the browser show after each.
 * Run: mvn test -Dtest=MuzzRadioHost -Dstation=URL -Dactions="play;next;..."
 */
@RunWith(RobolectricTestRunner.class)
public class MuzzRadioHost {
    /**
     * Listing carried between steps: search replaces it with the results, open with the children
     * of the chosen item, and print shows it after every step.
     */
    private List<MediaItem> items = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String stationUrl = System.getProperty("station", "http://127.0.0.1:8765/?token=SECRET");
        realMsPerStep = 50;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(0)).setText(stationUrl);
        button(screen, "Save").performClick();
        StationHarness host = new StationHarness(null);
        host.createService();
        host.deliverStartedServices();
        MediaBrowser browser = host.connectBrowser();
        String lastQuery = "";
        for (String action : System.getProperty("actions", "play").split(";")) {
            // Limit 2 keeps spaces in the argument: "voice old lighthouses" gives command "voice"
            // and argument "old lighthouses".
            String[] words = action.trim().split(" ", 2);
            String argument = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "play": host.start(MuzzRadioService.ACTION_PLAY); break;
                case "pause": host.start(MuzzRadioService.ACTION_PAUSE); break;
                // Goes through the screen's button like a user, so it only records a start command
                // until the delivery below.
                case "toggle": button(screen, "Play/Pause").performClick(); break;
                case "next": host.start(MuzzRadioService.ACTION_NEXT); break;
                case "previous": host.start(MuzzRadioService.ACTION_PREVIOUS); break;
                case "talk": host.start(MuzzRadioService.ACTION_TALK_MODE); break;
                case "music": host.start(MuzzRadioService.ACTION_MUSIC_MODE); break;
                case "volume":
                    // A non-numeric argument throws NumberFormatException and ends the run.
                    host.start(new android.content.Intent(activity, MuzzRadioService.class)
                        .setAction(MuzzRadioService.ACTION_SET_VOLUME)
                        .putExtra(MuzzRadioService.EXTRA_VOLUME, Float.parseFloat(argument)));
                    break;
                case "search":
                    lastQuery = argument;
                    await(browser.search(argument, null));
                    items = await(browser.getSearchResult(argument, 0, 20, null)).value;
                    break;
                case "open":
                    LibraryResult<ImmutableList<MediaItem>> opened =
                        await(browser.getChildren(items.get(Integer.parseInt(argument) - 1).mediaId, 0, 20, null));
                    // A null child list becomes an empty listing, so later prints still work.
                    items = opened.value == null ? new ArrayList<>() : opened.value;
                    break;
                case "voice": host.playFromSearch(argument); break;
                // Does nothing itself; only the idle time below changes.
                case "wait": break;
                default: System.out.println("unknown action " + action);
            }
            // Delivered after every step, because button clicks and intents only record start
            // commands.
            host.deliverStartedServices();
            // "wait N" idles N × 1000 ms, so "wait 10" gives 10000; every other step, and a bare
            // "wait", idles 4000 ms.
            idle(argument.isEmpty() || !"wait".equals(words[0]) ? 4000 : Long.parseLong(argument) * 1000);
            print(action, browser, host);
        }
        // The user opens the app again: the screen fetches the request queues.
        ViewGroup reopened = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get()
            .findViewById(android.R.id.content)).getChildAt(0);
        idle(1000);
        System.out.println("== screen\n" + ((TextView) reopened.getChildAt(4)).getText());
        host.controller.destroy();
        idle(500);
    }

    private void print(String action, MediaBrowser browser, StationHarness host) {
        System.out.println("== " + action);
        System.out.println("notification: " + notificationText() + " [" + actionLabels() + "]");
        MediaItem item = browser.getCurrentMediaItem();
        System.out.println("player: " + (item == null || item.localConfiguration == null ? "-" : item.localConfiguration.uri)
            + " " + state(browser) + " volume " + browser.getVolume());
        for (MediaItem shown : items) {
            System.out.println("item: " + shown.mediaMetadata.title + " | " + shown.mediaMetadata.subtitle);
        }
        for (String event : host.sessionEvents) System.out.println("session event: " + event);
        // Cleared after printing, so each step shows only its own events.
        host.sessionEvents.clear();
    }

    /**
     * Finds a button by its label rather than by index; throws when none matches.
     */
    private static Button button(ViewGroup screen, String label) {
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        }
        throw new IllegalStateException("no button " + label);
    }
}
