/*
 * Builds one vertical screen in code: a link field with Save, a Play/Pause button, a volume
 * slider, a text of the station's request queues and a WebView of the station page. Button and
 * slider actions become start commands to MuzzRadioService that carry an action string. The
 * station link is kept in the "muzz_radio" preferences under "station_url", and each read goes
 * through normalizeStationUrl. Queue fetching runs on a single background thread and hands its
 * text back to the UI thread, and onDestroy stops that thread. The static helpers split a link
 * into origin, token and token-free form, and keep a per-install id in the same preferences.
 */
package com.zenmelix.muzzradio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher screen: the private station link, play/pause, volume, the request queues and the
 * station page. Its static helpers read the station link for MuzzRadioService.
 */
public class MainActivity extends Activity {
    /**
     * Preferences file read at start for both the station link and "native_volume"; PlaybackTest
     * shows the service saves the volume under that same key.
     */
    private static final String PREFS = "muzz_radio";

    /**
     * One thread, so successive refreshes run one after another in submission order; shutdownNow
     * in onDestroy drops any waiting ones.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText stationField;
    private TextView queueText;
    private WebView stationPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Children are added in a fixed order: field 0, Save 1, Play/Pause 2, slider 3, queue text
        // 4, page 5. MainActivityTest and MuzzRadioHost reach the views by these indexes, so
        // reordering the views breaks them.
        stationField = new EditText(this);
        stationField.setSingleLine(true);
        stationField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        stationField.setHint("Private station URL");
        // Shows the link as it was stored, which is already normalized, or an empty field when
        // none was saved.
        stationField.setText(prefs.getString("station_url", ""));
        root.addView(stationField);

        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(view -> saveStation());
        root.addView(save);

        Button toggle = new Button(this);
        toggle.setText("Play/Pause");
        // The button only sends ACTION_TOGGLE and keeps no playing state of its own.
        toggle.setOnClickListener(view -> startService(serviceIntent(MuzzRadioService.ACTION_TOGGLE)));
        root.addView(toggle);

        // The slider runs from 0 to 1 in hundredths.
        SeekBar volume = new SeekBar(this);
        volume.setMax(100);
        // Stored 0.86, or the 0.86 default when nothing is stored, gives 86; a stored 1.7 is
        // clamped to 1 and gives 100. The listener is attached after this line, so this
        // setProgress sends nothing to the service.
        volume.setProgress(Math.round(100f * Math.max(0f, Math.min(1f, prefs.getFloat("native_volume", 0.86f)))));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Skips changes made from code, so only a drag by the user reaches the service.
                if (!fromUser) return;
                // One start command per progress step; progress 40 is sent as 0.4f.
                startService(serviceIntent(MuzzRadioService.ACTION_SET_VOLUME)
                    .putExtra(MuzzRadioService.EXTRA_VOLUME, progress / 100f));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        root.addView(volume);

        queueText = new TextView(this);
        root.addView(queueText);

        stationPage = new WebView(this);
        // The saved link is read again on each click, so a newly saved station takes effect
        // without rebuilding this client.
        stationPage.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages of the station stay here; any other link opens outside the app.
                if (TrustedWebOrigin.matches(savedStationUrl(), url)) return false;
                // Returning true stops the WebView from loading the link itself, after ACTION_VIEW
                // has handed it to another app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        // Height 0 with weight 1 gives the page all the space left below the other views.
        root.addView(stationPage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        loadStationPage();
        refreshQueues();
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    private void saveStation() {
        // Normalizing before the empty check turns a field of spaces into "", which shows the
        // toast and stores nothing.
        String url = normalizeStationUrl(stationField.getText().toString());
        if (url.isEmpty()) {
            Toast.makeText(this, "Enter the private station URL first", Toast.LENGTH_SHORT).show();
            return;
        }
        // apply writes to disk later, but the in-memory preferences change at once, so the reload
        // command below already sees the new link.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("station_url", url).apply();
        stationField.setText(url);
        // Sent only after the link is stored, so the service reloads with the new station.
        startService(serviceIntent(MuzzRadioService.ACTION_RELOAD_CONFIG));
        Toast.makeText(this, "Station saved", Toast.LENGTH_SHORT).show();
        loadStationPage();
        refreshQueues();
    }

    private Intent serviceIntent(String action) {
        return new Intent(this, MuzzRadioService.class).setAction(action);
    }

    /**
     * Read fresh on each call rather than cached, so the WebView client, the page load and the
     * queue fetch all see a save at once.
     */
    private String savedStationUrl() {
        return normalizeStationUrl(getSharedPreferences(PREFS, MODE_PRIVATE).getString("station_url", ""));
    }

    private void loadStationPage() {
        String url = savedStationUrl();
        if (!url.isEmpty()) stationPage.loadUrl(url);
    }

    /** Fetches the song and talk request queues and the talk clip on air, off the main thread. */
    private void refreshQueues() {
        // Read on the UI thread before the hand-off, so the background task only ever uses this
        // copy.
        String station = savedStationUrl();
        io.execute(() -> {
            String text;
            try {
                String origin = originFromStationUrl(station);
                String token = controlTokenFromStationUrl(station);
                // Origin and token go to both clients, and the calls run in turn: song queue, talk
                // queue, talk clip. An exception in any of them replaces the whole listing with
                // the error text.
                List<RadioRequestClient.QueueEntry> songs = new RadioRequestClient(origin, token).status();
                TalkRequestClient talk = new TalkRequestClient(origin, token);
                List<TalkRequestClient.QueueEntry> topics = talk.status();
                TalkRequestClient.TalkClip clip = talk.statusClip();
                StringBuilder out = new StringBuilder("Song requests:");
                if (songs.isEmpty()) out.append("\nnone");
                for (RadioRequestClient.QueueEntry entry : songs) {
                    // Numbers come from each entry's position as the station sent it, not from the
                    // loop.
                    out.append('\n').append(entry.position).append(". ")
                        .append(entry.artist.isEmpty() ? "" : entry.artist + " - ")
                        .append(entry.title).append(" (").append(entry.status).append(')');
                }
                out.append("\nTalk requests:");
                if (topics.isEmpty()) out.append("\nnone");
                for (TalkRequestClient.QueueEntry entry : topics) {
                    out.append('\n').append(entry.position).append(". ").append(entry.topic)
                        .append(" (").append(entry.status).append(')');
                }
                // An empty clip title is shown as "nothing".
                out.append("\nOn air in Talk: ").append(clip.title.isEmpty() ? "nothing" : clip.title);
                if (clip.request) out.append(" (listener request)");
                text = out.toString();
            } catch (Exception error) {
                // A message-less exception yields "Request queues unavailable: null".
                text = "Request queues unavailable: " + error.getMessage();
            }
            // Copy made final so the lambda can capture it, since text is assigned in two
            // branches.
            String shown = text;
            // The TextView is only touched on the UI thread.
            runOnUiThread(() -> queueText.setText(shown));
        });
    }

    /** Trimmed; a link without a scheme gets https://; null or blank gives "". */
    static String normalizeStationUrl(String url) {
        // Trims first, so surrounding spaces never reach the scheme check.
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) return "";
        return value.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*") ? value : "https://" + value;
    }

    /** scheme://host[:port] of the station link, "" when it has no scheme or host. */
    static String originFromStationUrl(String stationUrl) {
        try {
            // The link is not normalized here, so "radio.example/x" parses with no scheme and
            // yields "".
            Uri uri = Uri.parse(stationUrl == null ? "" : stationUrl.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || host.isEmpty()) return "";
            return scheme + "://" + host + (uri.getPort() >= 0 ? ":" + uri.getPort() : "");
        } catch (Exception invalid) {
            return "";
        }
    }

    /** The decoded token query parameter, the station's control token, or "". */
    static String controlTokenFromStationUrl(String stationUrl) {
        try {
            // The value is percent-decoded, then trimmed: "a%20b%2Bc" gives "a b+c".
            String token = Uri.parse(stationUrl == null ? "" : stationUrl.trim()).getQueryParameter("token");
            return token == null ? "" : token.trim();
        } catch (Exception invalid) {
            return "";
        }
    }

    /** The station link without its token, safe to send or show. */
    static String displayUrl(String stationUrl) {
        String value = stationUrl == null ? "" : stationUrl.trim();
        try {
            Uri uri = Uri.parse(value);
            // A link without a query comes back trimmed but otherwise unchanged.
            if (uri.getQuery() == null) return value;
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if ("token".equals(name)) continue;
                for (String parameter : uri.getQueryParameters(name)) builder.appendQueryParameter(name, parameter);
            }
            return builder.build().toString();
        } catch (Exception invalid) {
            return "";
        }
    }

    /** A random id made once per install and kept in the app's preferences. */
    static synchronized String getOrCreateInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        String id = prefs.getString("install_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }
}
