/*
 * Plays the station's live audio as a background media library service and keeps the platform
 * notification, media controllers and car screens in step with it. One player, a Cast player over
 * the local ExoPlayer when Cast can be set up, gets a three-item queue whose middle item is the
 * stream and whose neighbours act as rewind and fast-forward, which become station controls posted
 * to the server. Mode, play request, playing state and volume live in the "muzz_radio" shared
 * preferences. Background executors fetch status, artwork and request results and post back to the
 * main handler, where generation counters drop stale results before state changes.
 */
package com.zenmelix.muzzradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.car.app.connection.CarConnection;
import androidx.lifecycle.Observer;
import androidx.media3.cast.CastPlayer;
import androidx.media3.cast.SessionAvailabilityListener;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controls from started intents, the media3 library session, the platform notification session and
 * the synthetic queue items all go through the same main-thread methods (playLive, pauseLive,
 * translateCarControl, switchNativeMode), so a control behaves the same whichever surface sends
 * it.
 */
public class MuzzRadioService extends MediaLibraryService {
    /**
     * Public so other components can build intents with them; the first four are also the custom
     * session command names added in onConnect and matched in onCustomCommand.
     */
    public static final String ACTION_PREVIOUS = "com.zenmelix.muzzradio.PREVIOUS";
    public static final String ACTION_NEXT = "com.zenmelix.muzzradio.NEXT";
    public static final String ACTION_MUSIC_MODE = "com.zenmelix.muzzradio.MUSIC_MODE";
    public static final String ACTION_TALK_MODE = "com.zenmelix.muzzradio.TALK_MODE";

    /**
     * After a car disconnect the player is paused at once and only stopped if the car has not
     * reconnected within this window; a reconnect inside it resumes playback.
     */
    private static final long CAR_DISCONNECT_CONFIRM_MS = 1200L;
    private static final String CHANNEL_ID = "muzz_radio_playback";
    /**
     * Used by both startForeground and NotificationManager.notify, so both paths replace the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 4201;
    private static final String ROOT_ID = "muzz-root";
    private static final String LIVE_ID = "muzz-live";
    private static final String MUSIC_ID = "muzz-music";
    private static final String TALK_ID = "muzz-talk";
    /**
     * Media ids of the two synthetic queue items around the live item; the player listener turns a
     * transition onto either into a previous or skip control.
     */
    private static final String PREVIOUS_ID = "muzz-previous-control";
    private static final String NEXT_ID = "muzz-next-control";
    /**
     * Extra key that browsing clients read from the root's library params to decide whether to
     * offer search; set by searchEnabledParams.
     */
    private static final String SEARCH_SUPPORTED_EXTRA = "android.media.browse.SEARCH_SUPPORTED";
    /**
     * A selection id is one of these prefixes plus a random UUID. The accepted id swaps the prefix
     * but keeps the UUID, so onGetItem can turn an accepted id back into its selection id by
     * prefix replacement: muzz-request:abc becomes muzz-request-accepted:abc and back.
     */
    private static final String REQUEST_MEDIA_ID_PREFIX = "muzz-request:";
    private static final String REQUEST_ACCEPTED_ID_PREFIX = "muzz-request-accepted:";
    private static final String TALK_REQUEST_MEDIA_ID_PREFIX = "muzz-talk-request:";
    private static final String TALK_REQUEST_ACCEPTED_ID_PREFIX = "muzz-talk-request-accepted:";
    /**
     * Minimum gap between a previous control and the control before it; skip requests are not held
     * back by it, only by stationControlInFlight.
     */
    private static final long STATION_CONTROL_COOLDOWN_MS = 1500L;
    public static final String ACTION_SET_VOLUME = "com.zenmelix.muzzradio.SET_VOLUME";
    public static final String EXTRA_VOLUME = "com.zenmelix.muzzradio.extra.VOLUME";
    public static final String ACTION_TOGGLE = "com.zenmelix.muzzradio.TOGGLE";
    public static final String ACTION_PLAY = "com.zenmelix.muzzradio.PLAY";
    public static final String ACTION_PAUSE = "com.zenmelix.muzzradio.PAUSE";
    public static final String ACTION_RELOAD_CONFIG = "com.zenmelix.muzzradio.RELOAD_CONFIG";
    private static final SessionCommand COMMAND_PREVIOUS = new SessionCommand(ACTION_PREVIOUS, Bundle.EMPTY);
    private static final SessionCommand COMMAND_NEXT = new SessionCommand(ACTION_NEXT, Bundle.EMPTY);
    private static final SessionCommand COMMAND_MUSIC_MODE = new SessionCommand(ACTION_MUSIC_MODE, Bundle.EMPTY);
    private static final SessionCommand COMMAND_TALK_MODE = new SessionCommand(ACTION_TALK_MODE, Bundle.EMPTY);
    /**
     * Live configuration for the HLS live item, in ms behind the live edge. The target also serves
     * as the metadata delay when the player reports no live offset.
     */
    private static final long LIVE_TARGET_OFFSET_MS = 30_000L;
    private static final long LIVE_MIN_OFFSET_MS = 20_000L;
    private static final long LIVE_MAX_OFFSET_MS = 60_000L;
    /**
     * Unforced listener pings sent closer together than this are dropped.
     */
    private static final long LISTENER_HEARTBEAT_MIN_MS = 25_000L;
    /**
     * Load control sizes: keep between 30 s and 90 s buffered, start playing after 300 ms, but
     * after a stall wait until 12 s is buffered before resuming.
     */
    private static final int STREAM_MIN_BUFFER_MS = 30_000;
    private static final int STREAM_MAX_BUFFER_MS = 90_000;
    private static final int STREAM_START_BUFFER_MS = 300;
    private static final int STREAM_REBUFFER_MS = 12_000;
    /**
     * Minimum number of retries the load error policy makes before an error reaches onPlayerError.
     */
    private static final int STREAM_MIN_RETRY_COUNT = 3;
    /**
     * Progress duration shown for a skip, and the delay before the first status refresh that
     * follows a confirmed skip.
     */
    private static final long NATIVE_SKIP_PROGRESS_MS = 1800L;

    /**
     * Player access and shared-state changes run on this main-looper handler; background tasks
     * post their results back through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread for status polls and artwork downloads, so they run one at a time in submission
     * order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * One thread for station control posts and talk segment fetches.
     */
    private final ExecutorService controlIo = Executors.newSingleThreadExecutor();
    /**
     * One thread for listener pings; sendListenerGoodbyeBlocking queues behind any ping still
     * running.
     */
    private final ExecutorService listenerIo = Executors.newSingleThreadExecutor();
    /**
     * Two threads for searches, request queueing and talk request completions, so one slow call
     * does not hold up another.
     */
    private final ExecutorService requestIo = Executors.newFixedThreadPool(2);
    /**
     * Search results keyed by RequestModeRouter.searchKey, filled by onSearch or onGetSearchResult
     * and paged from by onGetSearchResult.
     */
    private final Map<String, ImmutableList<MediaItem>> requestSearches = new ConcurrentHashMap<>();
    /**
     * Selection id to the chosen search result plus a client request id made once at search time,
     * so queueing the same item again resubmits with the same id.
     */
    private final Map<String, RequestSelection> requestSelections = new ConcurrentHashMap<>();
    /**
     * Selection id to the receipt items of a request the server accepted; a later browse of that
     * selection returns these instead of queueing again.
     */
    private final Map<String, ImmutableList<MediaItem>> requestReceipts = new ConcurrentHashMap<>();
    /**
     * Selection id to the future of a queue call still running; concurrent browses of one
     * selection share it.
     */
    private final Map<String, ListenableFuture<LibraryResult<ImmutableList<MediaItem>>>> requestInFlight = new ConcurrentHashMap<>();
    private final Map<String, TalkRequestSelection> talkRequestSelections = new ConcurrentHashMap<>();
    private final Map<String, ImmutableList<MediaItem>> talkRequestReceipts = new ConcurrentHashMap<>();
    private final Map<String, ListenableFuture<LibraryResult<ImmutableList<MediaItem>>>> talkRequestInFlight = new ConcurrentHashMap<>();
    /**
     * Talk request ids already completed here, so a status poll that still reports one does not
     * start it again; completeTalkRequest bounds it at 250 entries.
     */
    private final Set<String> finishedTalkRequestIds = ConcurrentHashMap.newKeySet();
    private MediaLibraryService.MediaLibrarySession librarySession;
    /**
     * Platform session that backs the notification's media style and receives media buttons and
     * transport controls, alongside the media3 library session.
     */
    private MediaSession notificationSession;
    private ExoPlayer localPlayer;
    private CastPlayer castPlayer;
    /**
     * The active player: castPlayer when it could be built, otherwise localPlayer.
     */
    private Player player;
    /**
     * Created on first use by playControlTone and released in onDestroy.
     */
    private ToneGenerator controlTone;
    /**
     * Pending live reconnect or talk clip resume; both use this one field, so clearLiveReconnect
     * cancels whichever is scheduled.
     */
    private Runnable reconnectRunnable;
    /**
     * Decoded cover bitmap, used as the notification large icon and as the source of the car
     * artwork.
     */
    private Bitmap currentArtwork;
    /**
     * 1024 by 576 render built by rebuildCarArtwork; currentCarArtworkPng holds its PNG bytes for
     * embedding in queue item metadata.
     */
    private Bitmap currentCarArtwork;
    private byte[] currentCarArtworkPng;
    /**
     * URL the current cover was decoded from, or a fallback marker; both it and
     * currentCarArtworkKey feed the skip check in rebuildCarArtwork.
     */
    private String loadedArtworkUrl = "";
    private String currentCarArtworkKey = "";
    /**
     * Set when a station control reloads the stream while nothing was playing, so the next
     * playLive stays on the progressive music stream instead of going back to HLS.
     */
    private boolean lowLatencyControlPending;

    /**
     * Appended to every stream URL as the androidLive query, so each queue rebuild gives the
     * player a new URI; status polls also compare it to notice a rebuild that happened while they
     * waited.
     */
    private long streamGeneration = System.currentTimeMillis();
    /**
     * Timestamp bumped whenever the cover or title changes; the fallback artwork marker includes
     * it, which changes the car artwork key.
     */
    private long artworkGeneration = System.currentTimeMillis();
    private String currentTitle = "Muzz Radio";
    private String currentSubtitle = "Muzz Radio";
    /**
     * Text shown as the notification subtitle while transport progress is active.
     */
    private String transportProgressLabel = "";
    private String currentShow = "Muzz Radio";
    private String currentRobertaFact = "";
    private String currentCoverUrl = "https://cdn.station.example/muzz-radio-icon-512.png";
    /**
     * Current music track length and elapsed time from the last status poll, with the wall-clock
     * time they were stored; all zero when unknown.
     */
    private long currentTrackDurationMs;
    private long currentTrackElapsedMs;
    private long currentTrackProgressUpdatedAtMs;
    /**
     * True while this class rebuilds or reseeks the queue, so the listener ignores the transitions
     * and state changes the rebuild itself causes.
     */
    private boolean resettingQueue;
    /**
     * Only one station control or talk skip runs at a time; further presses meanwhile just update
     * the subtitle.
     */
    private boolean stationControlInFlight;
    /**
     * True from the start of switchNativeMode until its 900 ms check; while set, end and error
     * handling, reconnects, talk resumes, Cast reloads and metadata refreshes are skipped.
     */
    private boolean modeSwitchInFlight;
    /**
     * When true, music plays from the progressive stream instead of the HLS playlist. Set after an
     * HLS error or a station control; cleared by playLive unless lowLatencyControlPending, by a
     * switch back to music and by leaving Cast.
     */
    private boolean progressiveMusicFallback;
    private boolean transportProgressActive;
    private Runnable transportProgressRunnable;
    /**
     * Each new action increments its counter, and a pending callback that captured an older value
     * drops its result.
     */
    private long stationControlGeneration;
    private long modeSwitchGeneration;
    private long skipVolumeGeneration;
    /**
     * statusRequestGeneration numbers each poll as it starts; lastAppliedStatusRequestGeneration
     * is the newest one applied, so an older poll that finishes later is ignored.
     */
    private long statusRequestGeneration;
    private long lastAppliedStatusRequestGeneration;
    /**
     * Time of the last station control sent, used for the previous cooldown.
     */
    private long lastStationControlAtMs;
    /**
     * Time of the last listener ping; the in-flight flag below is volatile because listenerIo
     * clears it.
     */
    private long lastListenerHeartbeatAtMs;
    private volatile boolean listenerHeartbeatInFlight;
    private long transportProgressStartedAtMs;
    private long transportProgressDurationMs;
    private CarConnection carConnection;
    private Observer<Integer> carConnectionObserver;
    /**
     * Last car connection type seen; anything other than NOT_CONNECTED counts as connected.
     */
    private int carConnectionType = CarConnection.CONNECTION_TYPE_NOT_CONNECTED;
    /**
     * pausedForCarDisconnect marks a pause caused by a disconnect, carDisconnectHadPlaybackRequest
     * records whether playback was wanted then, and playbackObservedDuringCarConnection arms
     * disconnect handling only after playback happened while connected.
     */
    private boolean pausedForCarDisconnect;
    private boolean carDisconnectHadPlaybackRequest;
    private boolean playbackObservedDuringCarConnection;
    /**
     * Delayed stop after a disconnect, cancelled by a reconnect or by playLive.
     */
    private Runnable carDisconnectStopRunnable;
    /**
     * Whether the listener wants audio. Reconnects, error recovery and foreground status depend on
     * this, not on the player's own state.
     */
    private boolean userRequestedPlay;
    /**
     * Reconnects since playback last started; each adds 1500 ms to the next reconnect delay, and
     * onIsPlayingChanged resets it.
     */
    private int reconnectAttempts;
    /**
     * Short transition clip played over the muted live stream during a skip; released on
     * completion or when another starts.
     */
    private MediaPlayer skipTransitionPlayer;

    /**
     * Talk request clip held until the current segment ends, then started by
     * onPlaybackStateChanged.
     */
    private volatile TalkRequestClient.TalkClip pendingTalkRequestClip;
    private volatile boolean serviceDestroyed;
    /**
     * True while a completion call runs on requestIo.
     */
    private volatile boolean talkRequestCompletionInFlight;
    /**
     * When talk mode was last entered; a request clip reported within 3000 ms of it starts at once
     * instead of waiting.
     */
    private volatile long talkModeEnteredAtMs;
    /**
     * activeTalkRequestId is the request clip now playing, loadingTalkRequestId the one being
     * loaded, pendingTalkRequestCompletionId a completion the server has not yet confirmed; empty
     * means none. refreshStatusOnce reads them on the io thread.
     */
    private volatile String activeTalkRequestId = "";
    private volatile String loadingTalkRequestId = "";
    private volatile String pendingTalkRequestCompletionId = "";

    /**
     * Builds the player stack, attaches the listener that drives recovery and talk clip
     * sequencing, creates both sessions and then starts status polling. The player has to exist
     * before the sessions, since both wrap or control it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        serviceDestroyed = false;
        ensureNotificationChannel();
        // Retries each failing load at least STREAM_MIN_RETRY_COUNT times before reporting an
        // error.
        DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy(STREAM_MIN_RETRY_COUNT);
        // A 300 ms start keeps tuning in quick, while the 12 s rebuffer target keeps a shaky
        // connection from stalling again at once; time thresholds take priority over byte size.
        DefaultLoadControl streamBuffer = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(STREAM_MIN_BUFFER_MS, STREAM_MAX_BUFFER_MS, STREAM_START_BUFFER_MS, STREAM_REBUFFER_MS)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();
        localPlayer = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setLoadErrorHandlingPolicy(loadErrorPolicy))
            .setLoadControl(streamBuffer)
            .build();
        // The true flag lets the player manage audio focus itself.
        localPlayer.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true);
        // Pauses when output becomes noisy, such as when headphones are unplugged.
        localPlayer.setHandleAudioBecomingNoisy(true);
        // Holds a network wake lock so the stream keeps loading with the screen off.
        localPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
        player = localPlayer;
        try {
            // The Cast player is given the local ExoPlayer; session availability changes are
            // handled on the main thread by rebuilding the queue for the new target.
            castPlayer = new CastPlayer.Builder(this).setLocalPlayer(localPlayer).build();
            castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                @Override
                public void onCastSessionAvailable() {
                    mainHandler.post(() -> reloadForCastSession(true));
                }

                @Override
                public void onCastSessionUnavailable() {
                    mainHandler.post(() -> reloadForCastSession(false));
                }
            });
            player = castPlayer;
        } catch (Throwable ignored) {
            // Fall back to the local engine when Cast cannot be set up.
            castPlayer = null;
        }
        // Restores the saved volume, clamped to 0..1, before the first prepare.
        player.setVolume(savedNativeVolume());
        // Index 1 is the live item between the two synthetic neighbours; C.TIME_UNSET starts at
        // the default position, which for live HLS honours the configured offset.
        player.setMediaItems(buildPlaybackQueue(), 1, C.TIME_UNSET);
        player.prepare();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Reaching playback resets the reconnect backoff and, while a car is connected,
                // arms car disconnect handling.
                if (isPlaying) {
                    reconnectAttempts = 0;
                    if (isCarConnectionActive()) {
                        playbackObservedDuringCarConnection = true;
                    }
                }
                persistNativeActualPlaying(isPlaying);
                updatePlaybackNotification();
                // Forced so the server hears about every play or pause change regardless of the
                // time throttle.
                sendListenerHeartbeat(isPlaying ? "playing" : "paused", true);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Reacts only to an ended or idle player that the listener wants playing, outside
                // queue rebuilds, talk resumes and mode switches. In talk mode an ended clip
                // completes the active request, starts a held request clip, waits for a running
                // completion, or fetches the next segment, in that order; anything else reconnects
                // the live stream after 800 ms plus backoff.
                if (!resettingQueue && !talkClipResumePending && !modeSwitchInFlight && (state == Player.STATE_ENDED || state == Player.STATE_IDLE) && userRequestedPlay) {
                    if (isNativeTalkModeActive() && state == Player.STATE_ENDED) {
                        if (!activeTalkRequestId.isEmpty()) {
                            completeTalkRequest(activeTalkRequestId);
                        } else {
                            TalkRequestClient.TalkClip pending = pendingTalkRequestClip;
                            if (pending != null) {
                                pendingTalkRequestClip = null;
                                startTalkRequestClip(pending);
                            } else if (talkRequestCompletionInFlight || !pendingTalkRequestCompletionId.isEmpty()) {
                                // A request completion is still pending; it loads the next clip.
                            } else {
                                skipNativeTalkSegment();
                            }
                        }
                    } else {
                        scheduleLiveReconnect(800L);
                    }
                }
            }

            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                // Queue rebuilds also move between items, so only transitions made outside a
                // rebuild are treated as controls.
                if (resettingQueue || item == null) return;
                String id = item.mediaId;
                if (NEXT_ID.equals(id)) {
                    // Posted so the control runs after this callback returns rather than inside
                    // the player's listener dispatch.
                    mainHandler.post(() -> routeSyntheticQueueControl("skip"));
                } else if (PREVIOUS_ID.equals(id)) {
                    mainHandler.post(() -> routeSyntheticQueueControl("previous"));
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors while paused, switching modes or already resuming a clip are ignored. A
                // talk clip resumes at its last position; music moves to the progressive stream
                // and reconnects after 1200 ms plus backoff.
                if (!userRequestedPlay || modeSwitchInFlight || talkClipResumePending) return;
                if (isNativeTalkModeActive()) {
                    scheduleTalkClipResume(player == null ? 0L : player.getCurrentPosition());
                } else {
                    // After an HLS error, reconnect through the progressive music stream.
                    if (!isNativeTalkModeActive() && !playbackUsesCast() && !progressiveMusicFallback) {
                        progressiveMusicFallback = true;
                    }
                    scheduleLiveReconnect(1200L);
                }
            }
        });
        // Car connection changes drive the pause and delayed stop on disconnect.
        observeCarConnection();

        Intent open = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // A controller's play and pause go through playLive and pauseLive, which keep the play
        // request.
        Player sessionPlayer = new ForwardingPlayer(player) {
            @Override public void play() { playLive(); }
            @Override public void pause() { pauseLive(); }
        };
        // Serves media3 controllers and browsers, car clients included, through LibraryCallback;
        // its session activity opens MainActivity.
        librarySession = new MediaLibraryService.MediaLibrarySession.Builder(this, sessionPlayer, new LibraryCallback())
            .setId("muzz-radio")
            .setSessionActivity(contentIntent)
            .build();
        // Callbacks run on mainHandler; rewind and fast forward map to the same station controls
        // as previous and next.
        notificationSession = new MediaSession(this, "muzz-radio-notification");
        notificationSession.setSessionActivity(contentIntent);
        notificationSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        notificationSession.setCallback(new MediaSession.Callback() {
            @Override public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return handleMediaButtonIntent(mediaButtonIntent);
            }
            @Override public void onPlay() { playLive(); }
            @Override public void onPause() { pauseLive(); }
            @Override public void onSkipToPrevious() { translateCarControl("previous"); }
            @Override public void onSkipToNext() { translateCarControl("skip"); }
            @Override public void onRewind() { translateCarControl("previous"); }
            @Override public void onFastForward() { translateCarControl("skip"); }
            // A voice search plays nothing; it queues the first match as a song or talk request
            // for the current mode.
            @Override public void onPlayFromSearch(String query, Bundle extras) {
                queueFirstVoiceRequestForMode(query);
            }
        }, mainHandler);
        notificationSession.setActive(true);
        // Publishes the rewind and fast-forward buttons, starts the repeating status poll and
        // announces the open service to the server.
        publishCarControls();
        refreshStatusSoon();
        sendListenerHeartbeat("open", true);
    }

    /**
     * Every controller receives the same library session built in onCreate.
     */
    @Nullable
    @Override
    public MediaLibraryService.MediaLibrarySession onGetSession(androidx.media3.session.MediaSession.ControllerInfo controllerInfo) {
        return librarySession;
    }

    /**
     * Handles notification actions and other intents sent to the service. Media button intents are
     * tried first so a recognised key does not also reach the action switch; the super call keeps
     * media3's own start handling and return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && handleMediaButtonIntent(intent)) {
                return START_STICKY;
            }
            switch (intent.getAction()) {
                case ACTION_PREVIOUS:
                    translateCarControl("previous");
                    break;
                case ACTION_NEXT:
                    translateCarControl("skip");
                    break;
                case ACTION_MUSIC_MODE:
                    switchNativeMode(false, true);
                    break;
                case ACTION_TALK_MODE:
                    switchNativeMode(true, true);
                    break;
                case ACTION_SET_VOLUME:
                    // A missing extra keeps the saved volume; setNativeVolume clamps to 0..1 and
                    // stores it.
                    setNativeVolume(intent.getFloatExtra(EXTRA_VOLUME, savedNativeVolume()));
                    break;
                case ACTION_TOGGLE:
                    // Decides by the player's actual state, not by the play request.
                    if (player.isPlaying()) pauseLive();
                    else playLive();
                    break;
                case ACTION_PLAY:
                    playLive();
                    break;
                case ACTION_PAUSE:
                    pauseLive();
                    break;
                case ACTION_RELOAD_CONFIG:
                    // Rebuilds the queue so stream URLs pick up a changed station URL, then
                    // refreshes the notification.
                    resetQueueToLive();
                    updatePlaybackNotification();
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns false only for an intent that is not a media button, or for an unrecognised key on
     * its first press. Only the first ACTION_DOWN acts; repeats, key ups and intents without a key
     * event return true so a held or released button does not trigger another action.
     */
    private boolean handleMediaButtonIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return false;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    playLive();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    pauseLive();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // Headset hook and play/pause toggle by the player's actual state.
                    if (player != null && player.isPlaying()) pauseLive();
                    else playLive();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    translateCarControl("skip");
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    translateCarControl("previous");
                    return true;
                default:
                    return false;
            }
        }
        // Also consume the non-initial events of a media button intent.
        return true;
    }

    /**
     * Resumes from the live edge by rebuilding the queue rather than continuing the old buffer. It
     * cancels any pending car disconnect stop first and records the play request before preparing,
     * so the listener's recovery logic sees it.
     */
    private void playLive() {
        cancelPendingCarDisconnectStop();
        pausedForCarDisconnect = false;
        carDisconnectHadPlaybackRequest = false;
        playControlTone("play");
        startTransportProgress("Tuning live", 1200L);
        userRequestedPlay = true;
        if (!isNativeTalkModeActive() && !playbackUsesCast()) {
            // A control made while paused set lowLatencyControlPending, so this play stays on the
            // progressive stream once and clears the flag; otherwise music goes back to HLS.
            if (lowLatencyControlPending) {
                progressiveMusicFallback = true;
                lowLatencyControlPending = false;
            } else {
                progressiveMusicFallback = false;
            }
        }
        persistNativePlayRequested();
        clearLiveReconnect();
        resetQueueToLive();
        player.prepare();
        player.play();
        // The tuning bar ends after a fixed 1200 ms whether or not audio has started.
        mainHandler.postDelayed(() -> finishTransportProgress("Live"), 1200L);
        updatePlaybackNotification();
        sendListenerHeartbeat("playing", true);
    }

    /**
     * Clears the play request before pausing so the listener's end and error handling do not
     * reconnect, and cancels any scheduled reconnect.
     */
    private void pauseLive() {
        playControlTone("pause");
        userRequestedPlay = false;
        clearLiveReconnect();
        player.pause();
        persistNativeActualPlaying(false);
        finishTransportProgress("Paused");
        updatePlaybackNotification();
        sendListenerHeartbeat("paused", true);
    }

    /**
     * Also cancels a scheduled talk clip resume, because it is held in the same runnable field.
     */
    private void clearLiveReconnect() {
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
        talkClipResumePending = false;
    }

    /**
     * Plays a short cue on the music stream: 85 ms at tone volume 42, with distinct tones for
     * previous, skip or next, and mode; play and pause use the default prompt tone.
     */
    private void playControlTone(String action) {
        // A missing or busy audio stack must never interfere with playback.
        try {
            if (controlTone == null) controlTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 42);
            int tone = ToneGenerator.TONE_PROP_PROMPT;
            if ("previous".equals(action)) tone = ToneGenerator.TONE_PROP_BEEP2;
            else if ("skip".equals(action) || "next".equals(action)) tone = ToneGenerator.TONE_PROP_ACK;
            else if ("mode".equals(action)) tone = ToneGenerator.TONE_PROP_BEEP;
            controlTone.startTone(tone, 85);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows a progress bar for an operation in flight. A blank label becomes a default text and
     * the duration is at least 900 ms; the notification is redrawn every 450 ms until
     * finishTransportProgress, and any earlier repaint loop is replaced.
     */
    private void startTransportProgress(String label, long durationMs) {
        transportProgressLabel = label == null || label.trim().isEmpty() ? "Retuning Muzz Radio" : label;
        transportProgressStartedAtMs = System.currentTimeMillis();
        transportProgressDurationMs = Math.max(900L, durationMs);
        transportProgressActive = true;
        if (transportProgressRunnable != null) {
            mainHandler.removeCallbacks(transportProgressRunnable);
        }
        transportProgressRunnable = new Runnable() {
            @Override public void run() {
                if (!transportProgressActive) return;
                updatePlaybackNotification();
                mainHandler.postDelayed(this, 450L);
            }
        };
        updatePlaybackNotification();
        mainHandler.postDelayed(transportProgressRunnable, 450L);
    }

    /**
     * Ends the progress bar, keeping the previous label when the new one is blank, and stops the
     * repaint loop.
     */
    private void finishTransportProgress(String label) {
        if (label != null && !label.trim().isEmpty()) {
            transportProgressLabel = label;
        }
        transportProgressActive = false;
        if (transportProgressRunnable != null) {
            mainHandler.removeCallbacks(transportProgressRunnable);
            transportProgressRunnable = null;
        }
        updatePlaybackNotification();
    }

    /**
     * Percent of the expected duration already spent, held between 8 and 96 so the bar never looks
     * empty or done: 600 ms into a 1200 ms operation gives 50, and 5000 ms into it gives 96.
     */
    private int transportProgressPercent() {
        if (!transportProgressActive || transportProgressDurationMs <= 0L) return 0;
        long ageMs = Math.max(0L, System.currentTimeMillis() - transportProgressStartedAtMs);
        return Math.max(8, Math.min(96, (int) ((ageMs * 100L) / transportProgressDurationMs)));
    }

    /**
     * Returns -1 when no track length is known. While music plays, elapsed time is extrapolated by
     * wall time since the last poll: 50 000 ms stored 10 s ago on a 200 000 ms track gives 60 000,
     * capped at the track length. In talk mode or when paused it stays at the stored value.
     */
    private long currentTrackPositionMs() {
        if (currentTrackDurationMs <= 0L || currentTrackProgressUpdatedAtMs <= 0L) return -1L;
        long elapsed = currentTrackElapsedMs;
        if (player != null && player.isPlaying() && !isNativeTalkModeActive()) {
            elapsed += Math.max(0L, System.currentTimeMillis() - currentTrackProgressUpdatedAtMs);
        }
        return Math.max(0L, Math.min(currentTrackDurationMs, elapsed));
    }

    /**
     * Progress scale: 100 for the transport percent, 1000 for track position in thousandths, 0 to
     * hide the bar in talk mode or when no track length is known.
     */
    private int notificationProgressMax() {
        if (transportProgressActive) return 100;
        if (currentTrackDurationMs <= 0L || isNativeTalkModeActive()) return 0;
        return 1000;
    }

    private int notificationProgressValue() {
        if (transportProgressActive) return transportProgressPercent();
        long position = currentTrackPositionMs();
        if (currentTrackDurationMs <= 0L || position == -1L) return 0;
        // Position in thousandths of the track: 60 000 ms of 200 000 ms gives 300.
        return Math.max(0, Math.min(1000, (int) ((position * 1000L) / currentTrackDurationMs)));
    }

    private void clearTrackProgress() {
        currentTrackDurationMs = 0L;
        currentTrackElapsedMs = 0L;
        currentTrackProgressUpdatedAtMs = 0L;
    }

    /**
     * Stores the status poll's trackProgress. Seconds become rounded ms, negatives become 0 and
     * elapsed is capped at the duration: durationSeconds 200.4 with elapsedSeconds 250 stores 200
     * 400 ms for both. An inactive or missing object, or a zero duration, clears progress.
     */
    private void applyTrackProgress(JSONObject progress) {
        if (progress == null || !progress.optBoolean("active", false)) {
            clearTrackProgress();
            return;
        }
        long duration = Math.max(0L, Math.round(progress.optDouble("durationSeconds", 0d) * 1000d));
        long elapsed = Math.max(0L, Math.round(progress.optDouble("elapsedSeconds", 0d) * 1000d));
        if (duration <= 0L) {
            clearTrackProgress();
            return;
        }
        currentTrackDurationMs = duration;
        currentTrackElapsedMs = Math.min(duration, elapsed);
        currentTrackProgressUpdatedAtMs = System.currentTimeMillis();
    }

    /**
     * While progress runs, its label replaces the subtitle.
     */
    private String notificationSubtitle() {
        if (transportProgressActive
            && transportProgressLabel != null
            && !transportProgressLabel.isEmpty()) {
            return transportProgressLabel;
        }
        return currentSubtitle;
    }

    /**
     * Schedules a full queue rebuild and replay, only while playback is wanted and no mode switch
     * runs. The delay grows by 1500 ms per earlier attempt and is capped at 15 000 ms, so 800 ms
     * after three attempts becomes 5300 ms. The runnable checks the play request again because a
     * pause may come first.
     */
    private void scheduleLiveReconnect(long delayMs) {
        if (!userRequestedPlay || player == null || modeSwitchInFlight) return;
        clearLiveReconnect();
        long delay = Math.min(15_000L, Math.max(0L, delayMs) + (reconnectAttempts * 1500L));
        reconnectRunnable = () -> {
            reconnectRunnable = null;
            if (!userRequestedPlay || player == null) return;
            reconnectAttempts += 1;
            persistNativePlayRequested();
            resetQueueToLive();
            player.prepare();
            player.play();
            updatePlaybackNotification();
        };
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * True from scheduling a talk clip resume until it runs; the listener ignores end and error
     * states meanwhile so they do not schedule more recovery.
     */
    private boolean talkClipResumePending;

    /**
     * Resumes the same talk clip 900 ms after an error by preparing and seeking within the current
     * queue, keeping the loaded clip URL instead of asking for a new clip. It gives up if playback
     * is no longer wanted or talk mode has ended.
     */
    private void scheduleTalkClipResume(long resumePositionMs) {
        if (!userRequestedPlay || player == null || modeSwitchInFlight) return;
        clearLiveReconnect();
        talkClipResumePending = true;
        final long resumeAt = Math.max(0L, resumePositionMs);
        reconnectRunnable = () -> {
            reconnectRunnable = null;
            if (!userRequestedPlay || player == null || !isNativeTalkModeActive()) {
                talkClipResumePending = false;
                return;
            }
            reconnectAttempts += 1;
            // Resume the same clip at its last position instead of rebuilding the queue.
            resettingQueue = true;
            try {
                player.prepare();
                player.seekTo(resumeAt);
                player.play();
            } finally {
                resettingQueue = false;
                talkClipResumePending = false;
            }
            updatePlaybackNotification();
        };
        mainHandler.postDelayed(reconnectRunnable, 900L);
    }

    private String transportMetadataTitle(boolean talkMode) {
        return talkMode ? "Muzz Radio Talk" : "Muzz Radio Live";
    }

    private String transportMetadataSubtitle(boolean talkMode) {
        return talkMode ? "Talk stream" : "Live station";
    }

    /**
     * Title for the live item: the mode's transport title when status gave nothing specific; in
     * music mode the text after the first ' - ', so 'Artist - Song' gives 'Song'; otherwise the
     * full title, including when nothing follows the separator.
     */
    private String activeMetadataTitle(boolean talkMode) {
        String title = currentTitle == null ? "" : currentTitle.trim();
        if (title.isEmpty() || isGenericMuzzTitle(title)) return transportMetadataTitle(talkMode);
        if (!talkMode) {
            int separator = title.indexOf(" - ");
            if (separator > 0 && separator + 3 < title.length()) {
                return title.substring(separator + 3).trim();
            }
        }
        return title;
    }

    /**
     * Artist text: fixed in talk mode; in music mode the title part before the first ' - ', or the
     * station name when there is none.
     */
    private String activeMetadataArtist(boolean talkMode) {
        if (talkMode) return "DJ Muzz";
        String title = currentTitle == null ? "" : currentTitle.trim();
        int separator = title.indexOf(" - ");
        if (separator > 0) return title.substring(0, separator).trim();
        return "Muzz Radio";
    }

    /**
     * Status subtitle, or the mode's default subtitle when blank.
     */
    private String activeMetadataSubtitle(boolean talkMode) {
        String subtitle = currentSubtitle == null ? "" : currentSubtitle.trim();
        return subtitle.isEmpty() ? transportMetadataSubtitle(talkMode) : subtitle;
    }

    private ImmutableList<MediaItem> buildPlaybackQueue() {
        return buildPlaybackQueueForMode(isNativeTalkModeActive());
    }

    /**
     * Builds the queue for a mode with the live item at index 1, the index the queue-setting
     * callers start at.
     */
    private ImmutableList<MediaItem> buildPlaybackQueueForMode(boolean talkMode) {
        // The neighbours of the live item are synthetic transport controls that
        // onMediaItemTransition turns into previous/skip requests.
        return ImmutableList.of(
            mediaItemForMode(PREVIOUS_ID, "Rewind", talkMode ? "Previous talk segment" : "Previous Muzz Radio track", talkMode),
            mediaItemForMode(LIVE_ID, activeMetadataTitle(talkMode), activeMetadataSubtitle(talkMode), talkMode),
            mediaItemForMode(NEXT_ID, "Fast forward", talkMode ? "Next talk segment" : "Next Muzz Radio track", talkMode)
        );
    }

    /**
     * Item for the current mode, read from preferences at call time.
     */
    private MediaItem mediaItem(String mediaId, String title, String subtitle) {
        return mediaItemForMode(mediaId, title, subtitle, isNativeTalkModeActive());
    }

    private MediaItem mediaItemForMode(String mediaId, String title, String subtitle, boolean talkMode) {
        return mediaItemForUri(mediaId, title, subtitle, streamUrlForMode(talkMode), talkMode);
    }

    /**
     * Only the live item carries current status metadata, and in music mode its subtitle is the
     * artist so car screens show song and artist together. The MIME type comes from the URL: a
     * path containing /api/radio/hls/ and .m3u8 is HLS, anything else is treated as MPEG audio.
     */
    private MediaItem mediaItemForUri(String mediaId, String title, String subtitle, String streamUrl, boolean talkMode) {
        boolean current = LIVE_ID.equals(mediaId);
        String displayTitle = current ? activeMetadataTitle(talkMode) : title;
        String artist = current ? activeMetadataArtist(talkMode) : "Muzz Radio";
        String displaySubtitle = current ? activeMetadataSubtitle(talkMode) : subtitle;
        if (current && !talkMode) displaySubtitle = artist;
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .setTitle(displayTitle)
            .setArtist(artist)
            .setDisplayTitle(displayTitle)
            .setSubtitle(displaySubtitle)
            .setDescription(displaySubtitle)
            .setIsPlayable(true)
            .setIsBrowsable(false);
        if (talkMode) {
            metadata.setAlbumTitle("Talk Mode").setAlbumArtist("Muzz Radio");
        }
        if (currentCoverUrl != null && !currentCoverUrl.isEmpty()) {
            metadata.setArtworkUri(Uri.parse(currentCoverUrl));
        }
        // Non-live items also carry the rendered car artwork as embedded PNG data.
        if (!LIVE_ID.equals(mediaId) && currentCarArtworkPng != null && currentCarArtworkPng.length > 0) {
            metadata.setArtworkData(currentCarArtworkPng, MediaMetadata.PICTURE_TYPE_FRONT_COVER);
        }
        boolean liveHls = streamUrl.contains("/api/radio/hls/") && streamUrl.contains(".m3u8");
        MediaItem.Builder builder = new MediaItem.Builder()
            .setMediaId(mediaId)
            .setUri(Uri.parse(streamUrl))
            .setMimeType(liveHls ? MimeTypes.APPLICATION_M3U8 : MimeTypes.AUDIO_MPEG)
            .setMediaMetadata(metadata.build());
        // Only the live HLS item gets live offset targets; progressive and talk streams have no
        // live window.
        if (current && liveHls) {
            builder.setLiveConfiguration(
                new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(LIVE_TARGET_OFFSET_MS)
                    .setMinOffsetMs(LIVE_MIN_OFFSET_MS)
                    .setMaxOffsetMs(LIVE_MAX_OFFSET_MS)
                    .build()
            );
        }
        return builder.build();
    }

    /**
     * Browse root children: one music and one talk entry, each built with its own mode's stream
     * URL.
     */
    private ImmutableList<MediaItem> androidAutoRootItems() {
        return ImmutableList.of(
            mediaItemForMode(MUSIC_ID, "Muzz Radio Music", "Live station", false),
            mediaItemForMode(TALK_ID, "Muzz Radio Talk", "Shared talk stream", true)
        );
    }

    /**
     * Built per call from the stored station URL, so a changed URL or token takes effect on the
     * next request.
     */
    private RadioRequestClient radioRequestClient() {
        String stationUrl = stationUrl();
        return new RadioRequestClient(
            MainActivity.originFromStationUrl(stationUrl),
            MainActivity.controlTokenFromStationUrl(stationUrl));
    }

    private TalkRequestClient talkRequestClient() {
        String stationUrl = stationUrl();
        return new TalkRequestClient(
            MainActivity.originFromStationUrl(stationUrl),
            MainActivity.controlTokenFromStationUrl(stationUrl));
    }

    /**
     * Requests and search need the control token carried in the station URL.
     */
    private boolean requestSearchAvailable() {
        return !MainActivity.controlTokenFromStationUrl(stationUrl()).isEmpty();
    }

    /**
     * Sends a voice query as a talk topic or a song request according to the current mode.
     */
    private void queueFirstVoiceRequestForMode(String query) {
        if (RequestModeRouter.forTalkMode(isNativeTalkModeActive()) == RequestModeRouter.Mode.TALK) {
            queueTalkVoiceRequest(query);
            return;
        }
        queueFirstMusicVoiceRequest(query);
    }

    /**
     * Searches on requestIo and queues the top result with a new client request id; no results or
     * any failure does nothing. A successful queue is announced as a session event on the main
     * thread with the title and queue position.
     */
    private void queueFirstMusicVoiceRequest(String query) {
        String text = query == null ? "" : query.trim();
        if (text.isEmpty() || !requestSearchAvailable()) return;
        requestIo.execute(() -> {
            try {
                RadioRequestClient client = radioRequestClient();
                List<RadioRequestClient.SearchResult> results = client.search(text);
                if (results.isEmpty()) return;
                RadioRequestClient.QueueReceipt receipt = client.queue(
                    results.get(0),
                    UUID.randomUUID().toString());
                mainHandler.post(() -> {
                    if (notificationSession == null) return;
                    Bundle event = new Bundle();
                    event.putString("title", receipt.selected.title);
                    event.putInt("position", receipt.position);
                    notificationSession.sendSessionEvent("com.zenmelix.muzzradio.REQUEST_QUEUED", event);
                });
            } catch (Exception ignored) {
                // Voice requests are best-effort and never affect audio.
            }
        });
    }

    /**
     * Queues the whole query as one talk topic and announces the receipt with its topic, position
     * and request id.
     */
    private void queueTalkVoiceRequest(String query) {
        String topic = query == null ? "" : query.trim();
        if (topic.isEmpty() || !requestSearchAvailable()) return;
        String requestId = UUID.randomUUID().toString();
        requestIo.execute(() -> {
            try {
                TalkRequestClient.QueueReceipt receipt = talkRequestClient().queue(topic, requestId);
                mainHandler.post(() -> {
                    if (notificationSession == null) return;
                    Bundle event = new Bundle();
                    event.putString("title", receipt.topic);
                    event.putInt("position", receipt.position);
                    event.putString("requestId", receipt.requestId);
                    notificationSession.sendSessionEvent("com.zenmelix.muzzradio.TALK_REQUEST_QUEUED", event);
                });
            } catch (Exception ignored) {
                // Talk voice requests are equally best-effort and must never affect playback.
            }
        });
    }

    // Advertise search support only when a control token is configured.
    private MediaLibraryService.LibraryParams searchEnabledParams(
        @Nullable MediaLibraryService.LibraryParams source
    ) {
        // Works on a copy of the incoming extras, adds the search flag and keeps the recent,
        // offline and suggested flags; with no incoming params only the flag is sent.
        Bundle extras = source == null ? new Bundle() : new Bundle(source.extras);
        extras.putBoolean(SEARCH_SUPPORTED_EXTRA, requestSearchAvailable());
        MediaLibraryService.LibraryParams.Builder builder = new MediaLibraryService.LibraryParams.Builder()
            .setExtras(extras);
        if (source != null) {
            builder.setRecent(source.isRecent).setOffline(source.isOffline)
                .setSuggested(source.isSuggested);
        }
        return builder.build();
    }

    /**
     * No server call: the topic itself becomes one browsable result. Its client request id is
     * fixed now, so browsing it twice submits the same request. Above 1000 stored selections both
     * the selection and receipt maps are cleared.
     */
    private ImmutableList<MediaItem> loadTalkRequestSearch(String query) {
        String topic = query == null ? "" : query.trim();
        if (topic.isEmpty()) return ImmutableList.of();
        if (talkRequestSelections.size() > 1_000) {
            talkRequestSelections.clear();
            talkRequestReceipts.clear();
        }
        String id = TALK_REQUEST_MEDIA_ID_PREFIX + UUID.randomUUID();
        talkRequestSelections.put(id, new TalkRequestSelection(topic, UUID.randomUUID().toString()));
        return ImmutableList.of(talkRequestResultItem(id, topic));
    }

    /**
     * Browsable rather than playable, so choosing it opens its children, which onGetChildren turns
     * into queueing the topic.
     */
    private MediaItem talkRequestResultItem(String id, String topic) {
        String title = "Ask DJ Muzz: " + topic;
        return new MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(title)
                .setDisplayTitle(title)
                .setSubtitle("Send this topic to Talk mode")
                .setDescription("DJ Muzz will respond on air")
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .build())
            .build();
    }

    /**
     * Searches the server and stores one selection per result under a fresh id. The 1000-entry
     * bound clears older selections and receipts, after which an old id gets BAD_VALUE.
     */
    private ImmutableList<MediaItem> loadRequestSearch(String query) throws Exception {
        List<RadioRequestClient.SearchResult> results = radioRequestClient().search(query);
        // Keep stored selections bounded.
        if (requestSelections.size() > 1_000) {
            requestSelections.clear();
            requestReceipts.clear();
        }
        ImmutableList.Builder<MediaItem> items = ImmutableList.builder();
        for (RadioRequestClient.SearchResult result : results) {
            String id = REQUEST_MEDIA_ID_PREFIX + UUID.randomUUID();
            RequestSelection selection = new RequestSelection(result, UUID.randomUUID().toString());
            requestSelections.put(id, selection);
            items.add(requestResultItem(id, result));
        }
        return items.build();
    }

    /**
     * Browsable so selecting a result browses into it, which queues the request; a relative cover
     * path is made absolute against the station origin.
     */
    private MediaItem requestResultItem(String id, RadioRequestClient.SearchResult result) {
        String subtitle = result.displaySubtitle();
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .setTitle(result.title)
            .setDisplayTitle(result.title)
            .setSubtitle(subtitle)
            .setDescription(subtitle)
            .setArtist(result.artist)
            .setAlbumTitle(result.album)
            .setIsBrowsable(true)
            .setIsPlayable(false);
        if (!result.coverUrl.isEmpty()) {
            metadata.setArtworkUri(Uri.parse(absoluteUrl(result.coverUrl)));
        }
        return new MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(metadata.build())
            .build();
    }

    /**
     * One non-browsable receipt item whose id keeps the selection's UUID under the accepted
     * prefix: muzz-talk-request:abc becomes muzz-talk-request-accepted:abc.
     */
    private ImmutableList<MediaItem> acceptedTalkRequestItems(
        TalkRequestClient.QueueReceipt receipt,
        String selectionId
    ) {
        String topic = receipt.topic.isEmpty() ? "Your topic" : receipt.topic;
        String subtitle = "Position " + receipt.position + " in the Talk queue";
        return ImmutableList.of(new MediaItem.Builder()
            .setMediaId(TALK_REQUEST_ACCEPTED_ID_PREFIX + selectionId.substring(TALK_REQUEST_MEDIA_ID_PREFIX.length()))
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle("Accepted: " + topic)
                .setDisplayTitle("Accepted: " + topic)
                .setSubtitle(subtitle)
                .setDescription("DJ Muzz will respond on air")
                .setIsBrowsable(false)
                .setIsPlayable(false)
                .build())
            .build());
    }

    /**
     * Failure item with a fresh random id; nothing is cached, so browsing the same selection again
     * retries the queue call.
     */
    private ImmutableList<MediaItem> failedTalkRequestItems(String topic) {
        return ImmutableList.of(new MediaItem.Builder()
            .setMediaId(TALK_REQUEST_ACCEPTED_ID_PREFIX + UUID.randomUUID())
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle("Topic not queued")
                .setDisplayTitle("Topic not queued")
                .setSubtitle("Go back and select it again")
                .setDescription(topic)
                .setIsBrowsable(false)
                .setIsPlayable(false)
                .build())
            .build());
    }

    /**
     * Receipt item with the queued song's details and position; an empty title shows a generic
     * label.
     */
    private ImmutableList<MediaItem> acceptedRequestItems(
        RadioRequestClient.QueueReceipt receipt,
        String selectionId
    ) {
        String title = receipt.selected.title.isEmpty() ? "Your request" : receipt.selected.title;
        String subtitle = "Position " + receipt.position + " - plays after the current song";
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .setTitle("Queued: " + title)
            .setDisplayTitle("Queued: " + title)
            .setSubtitle(subtitle)
            .setDescription(subtitle)
            .setArtist(receipt.selected.artist)
            .setAlbumTitle(receipt.selected.album)
            .setIsBrowsable(false)
            .setIsPlayable(false);
        if (!receipt.selected.coverUrl.isEmpty()) {
            metadata.setArtworkUri(Uri.parse(absoluteUrl(receipt.selected.coverUrl)));
        }
        return ImmutableList.of(new MediaItem.Builder()
            .setMediaId(REQUEST_ACCEPTED_ID_PREFIX + selectionId.substring(REQUEST_MEDIA_ID_PREFIX.length()))
            .setMediaMetadata(metadata.build())
            .build());
    }

    /**
     * Failure item; no receipt is stored, so the selection can be chosen again.
     */
    private ImmutableList<MediaItem> failedRequestItems(RadioRequestClient.SearchResult result) {
        return ImmutableList.of(new MediaItem.Builder()
            .setMediaId(REQUEST_ACCEPTED_ID_PREFIX + UUID.randomUUID())
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle("Request not queued")
                .setDisplayTitle("Request not queued")
                .setSubtitle("Go back and select it again")
                .setDescription(result.title + ". Go back and select it again")
                .setIsBrowsable(false)
                .setIsPlayable(false)
                .build())
            .build());
    }

    /**
     * Queues a song request at most once per selection. A stored receipt is returned first, then
     * any running call's future; an unknown id, such as one cleared by the size bound, gives
     * BAD_VALUE. params may be null when called from onAddMediaItems or onSetMediaItems.
     */
    private ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> queueRequestSelection(
        String selectionId,
        MediaLibraryService.LibraryParams params
    ) {
        ImmutableList<MediaItem> cached = requestReceipts.get(selectionId);
        if (cached != null) {
            return Futures.immediateFuture(LibraryResult.ofItemList(cached, params));
        }
        ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> existing =
            requestInFlight.get(selectionId);
        if (existing != null) return existing;
        RequestSelection selection = requestSelections.get(selectionId);
        if (selection == null) {
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE, params));
        }
        SettableFuture<LibraryResult<ImmutableList<MediaItem>>> future = SettableFuture.create();
        ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> raced;
        // Check and insert under the map lock, so two simultaneous browses cannot both submit; the
        // later one returns the earlier one's future.
        synchronized (requestInFlight) {
            raced = requestInFlight.get(selectionId);
            if (raced != null) return raced;
            requestInFlight.put(selectionId, future);
        }
        requestIo.execute(() -> {
            try {
                RadioRequestClient.QueueReceipt receipt =
                    radioRequestClient().queue(selection.result, selection.clientRequestId);
                ImmutableList<MediaItem> accepted = acceptedRequestItems(receipt, selectionId);
                // Only success is cached; a failure result lets a later browse try again.
                requestReceipts.put(selectionId, accepted);
                future.set(LibraryResult.ofItemList(accepted, params));
            } catch (Exception failure) {
                future.set(LibraryResult.ofItemList(failedRequestItems(selection.result), params));
            } finally {
                // Removes the entry only if it is still this call's future.
                synchronized (requestInFlight) {
                    if (requestInFlight.get(selectionId) == future) {
                        requestInFlight.remove(selectionId);
                    }
                }
            }
        });
        return future;
    }

    /**
     * Same flow as queueRequestSelection for talk topics: stored receipt, running future, unknown
     * id, then one locked submission whose success alone is cached.
     */
    private ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> queueTalkRequestSelection(
        String selectionId,
        MediaLibraryService.LibraryParams params
    ) {
        ImmutableList<MediaItem> cached = talkRequestReceipts.get(selectionId);
        if (cached != null) return Futures.immediateFuture(LibraryResult.ofItemList(cached, params));
        ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> existing =
            talkRequestInFlight.get(selectionId);
        if (existing != null) return existing;
        TalkRequestSelection selection = talkRequestSelections.get(selectionId);
        if (selection == null) {
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE, params));
        }
        SettableFuture<LibraryResult<ImmutableList<MediaItem>>> future = SettableFuture.create();
        synchronized (talkRequestInFlight) {
            ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> raced =
                talkRequestInFlight.get(selectionId);
            if (raced != null) return raced;
            talkRequestInFlight.put(selectionId, future);
        }
        requestIo.execute(() -> {
            try {
                TalkRequestClient.QueueReceipt receipt =
                    talkRequestClient().queue(selection.topic, selection.clientRequestId);
                ImmutableList<MediaItem> accepted = acceptedTalkRequestItems(receipt, selectionId);
                talkRequestReceipts.put(selectionId, accepted);
                future.set(LibraryResult.ofItemList(accepted, params));
            } catch (Exception ignored) {
                future.set(LibraryResult.ofItemList(failedTalkRequestItems(selection.topic), params));
            } finally {
                synchronized (talkRequestInFlight) {
                    if (talkRequestInFlight.get(selectionId) == future) {
                        talkRequestInFlight.remove(selectionId);
                    }
                }
            }
        });
        return future;
    }

    /**
     * One page of results, empty for a negative page, a non-positive size or a page past the end;
     * for 25 items, page 2 of size 10 yields items 20 to 24. The start is a long so page times
     * size cannot overflow int.
     */
    private ImmutableList<MediaItem> pageItems(
        ImmutableList<MediaItem> source,
        int page,
        int pageSize
    ) {
        if (page < 0 || pageSize <= 0 || source.isEmpty()) return ImmutableList.of();
        long start = (long) page * pageSize;
        if (start >= source.size()) return ImmutableList.of();
        return ImmutableList.copyOf(source.subList(
            (int) start,
            (int) Math.min(source.size(), start + pageSize)));
    }

    /**
     * Pushes the rewind and fast-forward buttons to connected controllers; a failure is ignored so
     * status updates carry on.
     */
    private void publishCarControls() {
        if (librarySession != null) {
            try {
                librarySession.setCustomLayout(carTransportButtons());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Buttons for the custom layout, in the back and forward slots, sending the previous and next
     * custom commands.
     */
    private ImmutableList<CommandButton> carTransportButtons() {
        return ImmutableList.of(
            new CommandButton.Builder(CommandButton.ICON_REWIND)
                .setDisplayName("Rewind")
                .setSessionCommand(COMMAND_PREVIOUS)
                .setSlots(CommandButton.SLOT_BACK)
                .build(),
            new CommandButton.Builder(CommandButton.ICON_FAST_FORWARD)
                .setDisplayName("FF")
                .setSessionCommand(COMMAND_NEXT)
                .setSlots(CommandButton.SLOT_FORWARD)
                .build()
        );
    }

    /**
     * The same two buttons, passed to onConnect as media button preferences.
     */
    private ImmutableList<CommandButton> transportButtonPreferences() {
        return ImmutableList.of(
            new CommandButton.Builder(CommandButton.ICON_REWIND)
                .setDisplayName("Rewind")
                .setSessionCommand(COMMAND_PREVIOUS)
                .setSlots(CommandButton.SLOT_BACK)
                .build(),
            new CommandButton.Builder(CommandButton.ICON_FAST_FORWARD)
                .setDisplayName("FF")
                .setSessionCommand(COMMAND_NEXT)
                .setSlots(CommandButton.SLOT_FORWARD)
                .build()
        );
    }

    /**
     * Browsable, non-playable root whose children are the music and talk entries.
     */
    private MediaItem rootItem() {
        return new MediaItem.Builder()
            .setMediaId(ROOT_ID)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle("Muzz Radio")
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .build())
            .build();
    }

    /**
     * Maps previous and skip from every surface to station behaviour. In talk mode skip fetches
     * the next segment and previous rebuilds the queue for the current clip. In music mode the
     * server is asked first; a control already running, or a previous within 1500 ms of the last
     * control, only updates the subtitle.
     */
    private void translateCarControl(String action) {
        long now = System.currentTimeMillis();
        boolean skipRequest = "skip".equals(action);
        // Skip plays no tone here; when its reload keeps playing, the transition clip from
        // reloadLiveAfterSkip is its cue.
        if (!skipRequest) playControlTone(action);
        if (isNativeTalkModeActive()) {
            if (skipRequest) {
                skipNativeTalkSegment();
                return;
            }
            startTransportProgress("Rewinding talk mode", NATIVE_SKIP_PROGRESS_MS);
            currentSubtitle = "Talk Mode";
            resetQueueToLive();
            if (userRequestedPlay) player.play();
            finishTransportProgress("Talk mode ready");
            updatePlaybackNotification();
            return;
        }
        if (stationControlInFlight) {
            if (skipRequest) {
                currentSubtitle = "Skip request already in progress";
                transportProgressLabel = currentSubtitle;
            } else {
                currentSubtitle = "Retuning - give DJ Muzz a second";
                startTransportProgress(currentSubtitle, 2200L);
            }
            updatePlaybackNotification();
            return;
        }
        if (!skipRequest && now - lastStationControlAtMs < STATION_CONTROL_COOLDOWN_MS) {
            currentSubtitle = "Retuning - give DJ Muzz a second";
            updatePlaybackNotification();
            return;
        }
        stationControlInFlight = true;
        lastStationControlAtMs = now;
        // A mode switch or onDestroy increments this counter, which makes the pending callback
        // drop its result; both also clear stationControlInFlight themselves.
        long requestGeneration = ++stationControlGeneration;
        // A pending play request counts as playing, so a control made while buffering still
        // resumes audio.
        final boolean wasPlaying = player.isPlaying() || userRequestedPlay;
        startTransportProgress(
            "previous".equals(action) ? "Rewinding to previous track" : "Skipping current track",
            "previous".equals(action) ? 2200L : NATIVE_SKIP_PROGRESS_MS);
        updatePlaybackNotification();
        // Reload the stream only after the server has confirmed the control.
        sendStationControl(skipRequest ? "android-skip" : action, success -> {
            // Dropped if a newer control or a mode switch came first, or talk mode is now on.
            if (requestGeneration != stationControlGeneration || isNativeTalkModeActive()) return;
            if (!success) {
                stationControlInFlight = false;
                String failed = skipRequest
                    ? "Skip failed - current track is still playing"
                    : "Rewind failed - current track is still playing";
                currentSubtitle = failed;
                finishTransportProgress(failed);
                if (wasPlaying) {
                    // Keep the current stream playing rather than retuning.
                    ensureLiveAfterSkip(true);
                }
                updatePlaybackNotification();
                return;
            }
            if (skipRequest) {
                mainHandler.postDelayed(() -> {
                    if (requestGeneration != stationControlGeneration || isNativeTalkModeActive()) {
                        stationControlInFlight = false;
                        return;
                    }
                    try {
                        // A confirmed control reloads music on the progressive stream; if nothing
                        // was playing, lowLatencyControlPending keeps that stream for the next
                        // play.
                        if (!playbackUsesCast()) {
                            progressiveMusicFallback = true;
                            lowLatencyControlPending = !wasPlaying;
                        }
                        reloadLiveAfterSkip(wasPlaying);
                        currentSubtitle = "Current track skipped";
                        finishTransportProgress(currentSubtitle);
                    } finally {
                        stationControlInFlight = false;
                    }
                }, 0L);
                // Two follow-up polls pick up the new track's metadata once the server has moved
                // on.
                mainHandler.postDelayed(this::refreshStatusOnce, NATIVE_SKIP_PROGRESS_MS);
                mainHandler.postDelayed(this::refreshStatusOnce, 3600L);
            } else {
                mainHandler.postDelayed(() -> {
                    if (requestGeneration != stationControlGeneration || isNativeTalkModeActive()) {
                        stationControlInFlight = false;
                        return;
                    }
                    try {
                        if (!playbackUsesCast()) {
                            progressiveMusicFallback = true;
                            lowLatencyControlPending = !wasPlaying;
                        }
                        reloadLiveAfterControl(wasPlaying);
                        finishTransportProgress("previous".equals(action) ? "Rewind complete" : "Skip complete");
                    } finally {
                        stationControlInFlight = false;
                    }
                }, 0L);
            }
        });
    }

    /**
     * Runs when the player moved onto a synthetic neighbour. It seeks back to the live item first,
     * so the player does not stay on that item, then treats the move as a button press.
     */
    private void routeSyntheticQueueControl(String action) {
        if (player == null) return;
        try {
            if (player.getMediaItemCount() == 3 && player.getCurrentMediaItemIndex() != 1) {
                player.seekToDefaultPosition(1);
            }
        } catch (Exception ignored) {
        }
        translateCarControl(action);
    }

    /**
     * Moves to the next talk segment. An active request clip is completed instead, and that
     * completion loads the next clip; a running completion or control only updates the subtitle.
     * Otherwise the next clip is fetched on controlIo and loaded on the main thread, as a request
     * clip when the server marks it as one.
     */
    private void skipNativeTalkSegment() {
        if (!activeTalkRequestId.isEmpty()) {
            completeTalkRequest(activeTalkRequestId);
            return;
        }
        if (talkRequestCompletionInFlight || !pendingTalkRequestCompletionId.isEmpty()) {
            // A request completion is still running; it loads the next segment.
            currentSubtitle = "Loading next talk segment";
            updatePlaybackNotification();
            return;
        }
        if (stationControlInFlight) {
            currentSubtitle = "Loading next talk segment";
            startTransportProgress(currentSubtitle, 2200L);
            updatePlaybackNotification();
            return;
        }
        stationControlInFlight = true;
        userRequestedPlay = true;
        persistNativePlayRequested();
        currentSubtitle = "Skipping talk segment";
        startTransportProgress(currentSubtitle, 6500L);
        updatePlaybackNotification();
        controlIo.execute(() -> {
            TalkRequestClient.TalkClip clip = null;
            try {
                String token = MainActivity.controlTokenFromStationUrl(stationUrl());
                // transition=1 and the token go as query parameters, with the token URL-encoded.
                String url = origin() + "/api/radio/talk-stream/next?transition=1&token=" + Uri.encode(token);
                // Any fetch or parse failure leaves clip null, which reports the skip as
                // unavailable.
                clip = TalkRequestClient.TalkClip.fromJson(new JSONObject(readUrl(url)));
            } catch (Exception ignored) {
            }
            final TalkRequestClient.TalkClip nextClip = clip;
            mainHandler.post(() -> {
                try {
                    if (nextClip == null || !nextClip.isPlayable() || player == null) {
                        currentSubtitle = "Talk skip unavailable";
                        finishTransportProgress(currentSubtitle);
                        return;
                    }
                    clearLiveReconnect();
                    if (nextClip.request) {
                        startTalkRequestClip(nextClip);
                    } else {
                        loadTalkClip(nextClip, false);
                    }
                    finishTransportProgress("Talk segment ready");
                } finally {
                    // Cleared in finally so a throw while loading cannot leave later controls
                    // blocked.
                    resettingQueue = false;
                    stationControlInFlight = false;
                }
            });
        });
    }

    /**
     * Starts a request clip the server reported, at most once per request id. Duplicates of the
     * active, loading, held or finished request are ignored, and nothing interrupts another
     * request or a running completion. While a segment still plays, the clip is held in
     * pendingTalkRequestClip; an idle or ended player, or talk mode entered within 3000 ms, starts
     * it now.
     */
    private void maybeStartTalkRequestClip(TalkRequestClient.TalkClip clip) {
        if (clip == null || !clip.request || !clip.isPlayable() || !isNativeTalkModeActive() || player == null) return;
        String requestId = clip.requestId;
        if (requestId.equals(activeTalkRequestId) || requestId.equals(loadingTalkRequestId)
            || (pendingTalkRequestClip != null && requestId.equals(pendingTalkRequestClip.requestId))
            || finishedTalkRequestIds.contains(requestId)) return;
        if (!activeTalkRequestId.isEmpty()
            || talkRequestCompletionInFlight
            || !pendingTalkRequestCompletionId.isEmpty()) {
            return;
        }
        int state = player.getPlaybackState();
        boolean idle = state == Player.STATE_IDLE
            || state == Player.STATE_ENDED
            || System.currentTimeMillis() - talkModeEnteredAtMs <= 3000L;
        if (!idle) {
            // Start it once the current segment has ended.
            pendingTalkRequestClip = clip;
            return;
        }
        startTalkRequestClip(clip);
    }

    /**
     * The ids are set before loading so the listener, seeing this clip end, completes this
     * request; loadingTalkRequestId is cleared again once loading returns.
     */
    private void startTalkRequestClip(TalkRequestClient.TalkClip clip) {
        loadingTalkRequestId = clip.requestId;
        activeTalkRequestId = clip.requestId;
        loadTalkClip(clip, true);
        loadingTalkRequestId = "";
    }

    /**
     * Replaces the queue with the clip at the live index and keeps the play state: it plays if
     * playback was wanted or audio was playing. Titles, subtitle and cover switch to talk values.
     * Does nothing outside talk mode or for an unplayable clip.
     */
    private void loadTalkClip(TalkRequestClient.TalkClip clip, boolean request) {
        if (clip == null || !clip.isPlayable() || !isNativeTalkModeActive() || player == null) return;
        boolean shouldPlay = userRequestedPlay || player.isPlaying();
        clearLiveReconnect();
        setNativeTalkModeActive(true);
        currentTitle = clip.title.isEmpty()
            ? (request ? "DJ Muzz listener request" : "DJ Muzz Talk Mode")
            : clip.title;
        currentShow = "Talk Mode";
        currentSubtitle = request ? "Listener request" : "Talk Mode";
        currentRobertaFact = "";
        currentCoverUrl = origin() + "/muzz-radio-talk-mode-cover.svg";
        artworkGeneration = System.currentTimeMillis();
        resettingQueue = true;
        try {
            // The neighbours keep the mode's stream URL, so only the live item plays the clip.
            player.setMediaItems(ImmutableList.of(
                mediaItem(PREVIOUS_ID, "Rewind", "Previous Muzz Radio track"),
                mediaItemForUri(LIVE_ID, currentTitle, currentSubtitle, absoluteUrl(clip.url), true),
                mediaItem(NEXT_ID, "Fast forward", "Next talk segment")
            ), 1, C.TIME_UNSET);
            player.prepare();
            if (shouldPlay) {
                userRequestedPlay = true;
                persistNativePlayRequested();
                player.play();
            }
        } finally {
            resettingQueue = false;
        }
        updatePlaybackNotification();
    }

    /**
     * Reports a finished request clip and loads what follows. The id is recorded as pending and
     * finished first, so polls and the listener stop treating the request as live; at 251 finished
     * ids the set is cleared down to this one. A call while a completion runs is ignored.
     */
    private void completeTalkRequest(String requestId) {
        String cleanId = requestId == null ? "" : requestId.trim();
        if (cleanId.isEmpty() || talkRequestCompletionInFlight) return;
        activeTalkRequestId = "";
        loadingTalkRequestId = "";
        pendingTalkRequestCompletionId = cleanId;
        finishedTalkRequestIds.add(cleanId);
        if (finishedTalkRequestIds.size() > 250) {
            finishedTalkRequestIds.clear();
            finishedTalkRequestIds.add(cleanId);
        }
        talkRequestCompletionInFlight = true;
        currentSubtitle = "Loading next talk segment";
        updatePlaybackNotification();
        requestIo.execute(() -> {
            boolean ok = false;
            TalkRequestClient.TalkClip nextClip = null;
            try {
                TalkRequestClient client = talkRequestClient();
                // complete must succeed before nextClip runs; if only nextClip fails, the
                // completion still counts as done.
                client.complete(cleanId);
                ok = true;
                nextClip = client.nextClip();
            } catch (Exception ignored) {
                // Keep the completion id below so the status poll can retry it.
            }
            boolean completed = ok;
            TalkRequestClient.TalkClip pendingClip = nextClip;
            mainHandler.post(() -> {
                talkRequestCompletionInFlight = false;
                // On failure the pending id stays set, so the next talk status poll calls
                // retryPendingTalkRequestCompletion.
                if (!completed) {
                    currentSubtitle = "Retrying Talk request completion";
                    updatePlaybackNotification();
                    return;
                }
                // Cleared only if no newer completion replaced it meanwhile.
                if (cleanId.equals(pendingTalkRequestCompletionId)) {
                    pendingTalkRequestCompletionId = "";
                }
                if (!isNativeTalkModeActive()) return;
                if (pendingClip != null && pendingClip.isPlayable()) {
                    if (pendingClip.request) {
                        maybeStartTalkRequestClip(pendingClip);
                    } else {
                        loadTalkClip(pendingClip, false);
                    }
                } else {
                    // No playable clip came back, so poll status, which may report the next one.
                    refreshStatusOnce();
                }
            });
        });
    }

    /**
     * Called from status polls; retries a completion the server has not confirmed, unless one is
     * already running.
     */
    private void retryPendingTalkRequestCompletion() {
        String requestId = pendingTalkRequestCompletionId;
        if (requestId.isEmpty() || talkRequestCompletionInFlight) return;
        completeTalkRequest(requestId);
    }

    /**
     * After a failed control, keeps the current stream if it is healthy. A stopped, ended or
     * failed player gets a fresh queue, a paused one is told to play, and a buffering one is left
     * alone.
     */
    private void ensureLiveAfterSkip(boolean shouldPlay) {
        clearLiveReconnect();
        if (shouldPlay && player != null) {
            userRequestedPlay = true;
            persistNativePlayRequested();
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED || player.getPlayerError() != null) {
                // The player has stopped or failed; rebuild the live queue.
                resetQueueToLive();
                player.prepare();
                player.play();
            } else if (!player.isPlaying() && state != Player.STATE_BUFFERING) {
                player.play();
            }
            updatePlaybackNotification();
            return;
        }
        updatePlaybackNotification();
    }

    /**
     * Rebuilds the queue under a new stream generation so the player fetches the stream again from
     * the server's new position, and polls status now and at 900 ms and 2600 ms so metadata
     * follows.
     */
    private void reloadLiveAfterControl(boolean shouldPlay) {
        clearLiveReconnect();
        resetQueueToLive();
        if (shouldPlay) {
            userRequestedPlay = true;
            persistNativePlayRequested();
            player.play();
        }
        updatePlaybackNotification();
        refreshStatusOnce();
        mainHandler.postDelayed(this::refreshStatusOnce, 900L);
        mainHandler.postDelayed(this::refreshStatusOnce, 2600L);
    }

    /**
     * Covers the reload gap with a transition clip for local playback that should keep playing:
     * the live stream is muted, reloaded and faded in after 420 ms. With Cast, nothing to play, or
     * no clip available, it is a plain reload.
     */
    private void reloadLiveAfterSkip(boolean shouldPlay) {
        if (!shouldPlay || playbackUsesCast() || !startSkipTransitionBridge()) {
            reloadLiveAfterControl(shouldPlay);
            return;
        }
        // A newer skip increments this counter, which stops an earlier fade from changing the
        // volume.
        long generation = ++skipVolumeGeneration;
        try {
            player.setVolume(0.0f);
        } catch (Throwable ignored) {
        }
        reloadLiveAfterControl(true);
        mainHandler.postDelayed(() -> fadeLiveVolumeAfterSkip(generation, 0), 420L);
    }

    /**
     * Creates and starts the bundled transition clip at the saved volume, releasing any earlier
     * one first; returns false if it cannot be created or started.
     */
    private boolean startSkipTransitionBridge() {
        releaseSkipTransitionBridge();
        try {
            MediaPlayer bridge = MediaPlayer.create(this, R.raw.manual_skip_transition);
            if (bridge == null) return false;
            skipTransitionPlayer = bridge;
            float volume = savedNativeVolume();
            bridge.setVolume(volume, volume);
            bridge.setOnCompletionListener(done -> releaseSkipTransitionBridge());
            bridge.start();
            return true;
        } catch (Throwable ignored) {
            releaseSkipTransitionBridge();
            return false;
        }
    }

    /**
     * Raises volume in eight steps 25 ms apart, about 200 ms in all: step 4 of 8 at saved volume
     * 0.8 sets 0.4. The step is clamped to 0..8, and a volume failure ends the fade.
     */
    private void fadeLiveVolumeAfterSkip(long generation, int step) {
        if (generation != skipVolumeGeneration || player == null) return;
        int safeStep = Math.max(0, Math.min(8, step));
        try {
            player.setVolume(savedNativeVolume() * (safeStep / 8.0f));
        } catch (Throwable ignored) {
            return;
        }
        if (safeStep >= 8) return;
        mainHandler.postDelayed(
            () -> fadeLiveVolumeAfterSkip(generation, safeStep + 1),
            25L);
    }

    /**
     * The field is cleared before release, so a completion callback cannot release the same player
     * twice.
     */
    private void releaseSkipTransitionBridge() {
        MediaPlayer bridge = skipTransitionPlayer;
        skipTransitionPlayer = null;
        if (bridge == null) return;
        try {
            bridge.setOnCompletionListener(null);
            bridge.release();
        } catch (Throwable ignored) {
        }
    }

    private void resetQueueToLive() {
        resetQueueToLiveForMode(isNativeTalkModeActive());
    }

    /**
     * Rebuilds the three-item queue for a mode and prepares it. The generation becomes the later
     * of one more than before and the current time, so it rises even if the clock goes back: 1000
     * with the clock at 900 becomes 1001. Car artwork is rebuilt first so the neighbour items
     * embed the current image.
     */
    private void resetQueueToLiveForMode(boolean talkMode) {
        resettingQueue = true;
        streamGeneration = Math.max(streamGeneration + 1L, System.currentTimeMillis());
        try {
            rebuildCarArtwork();
            player.setMediaItems(buildPlaybackQueueForMode(talkMode), 1, C.TIME_UNSET);
            player.prepare();
        } finally {
            resettingQueue = false;
        }
    }

    /**
     * Rebuilds the queue when a Cast session starts or ends, since stream URLs differ between Cast
     * and local playback. Leaving Cast in music mode returns to HLS, and playback continues if it
     * was wanted or audio was playing.
     */
    private void reloadForCastSession(boolean available) {
        if (player == null || modeSwitchInFlight) return;
        boolean shouldPlay = userRequestedPlay || player.isPlaying();
        if (!available && !isNativeTalkModeActive()) {
            progressiveMusicFallback = false;
            lowLatencyControlPending = false;
        }
        resetQueueToLiveForMode(isNativeTalkModeActive());
        if (available || shouldPlay) {
            userRequestedPlay = shouldPlay;
            persistNativePlayRequested();
        }
        if (shouldPlay) player.play();
        updatePlaybackNotification();
        refreshStatusOnce();
    }

    /**
     * Pushes new metadata into the queue without interrupting audio. With three items and the live
     * item current, only that item is replaced and keeps its URI, so a loaded talk clip keeps
     * playing. Paused on a neighbour, the whole queue is rebuilt and reset to the live item; any
     * other item count rebuilds the queue; playing on a neighbour changes nothing.
     */
    private void refreshCurrentMediaItemMetadata() {
        if (modeSwitchInFlight || player == null || player.getMediaItemCount() <= 0) return;
        try {
            if (player.getMediaItemCount() == 3) {
                if (player.getCurrentMediaItemIndex() == 1) {
                    // The item keeps the stream it plays, such as a loaded talk clip.
                    MediaItem.LocalConfiguration playing = player.getMediaItemAt(1).localConfiguration;
                    boolean talkMode = isNativeTalkModeActive();
                    player.replaceMediaItem(1, mediaItemForUri(LIVE_ID, activeMetadataTitle(talkMode), activeMetadataSubtitle(talkMode),
                        playing == null ? streamUrlForMode(talkMode) : playing.uri.toString(), talkMode));
                    return;
                }
                if (!player.isPlaying()) {
                    player.replaceMediaItems(0, 3, buildPlaybackQueue());
                    player.seekToDefaultPosition(1);
                    return;
                }
            } else {
                player.setMediaItems(buildPlaybackQueue(), 1, C.TIME_UNSET);
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives whether the server accepted a station control; called on the main thread.
     */
    private interface StationControlCallback {
        void onComplete(boolean success);
    }

    /**
     * Topic and client request id of a talk search result; null becomes empty and both are
     * trimmed.
     */
    private static final class TalkRequestSelection {
        final String topic;
        final String clientRequestId;

        TalkRequestSelection(String topic, String clientRequestId) {
            this.topic = topic == null ? "" : topic.trim();
            this.clientRequestId = clientRequestId == null ? "" : clientRequestId.trim();
        }
    }

    /**
     * Song search result with the client request id reused every time it is queued.
     */
    private static final class RequestSelection {
        final RadioRequestClient.SearchResult result;
        final String clientRequestId;

        RequestSelection(RadioRequestClient.SearchResult result, String clientRequestId) {
            this.result = result;
            this.clientRequestId = clientRequestId;
        }
    }

    /**
     * Posts the token and action to the control URL on controlIo. The callback gets true only when
     * the response parses with ok true; no token, an HTTP error or a parse failure gives false. It
     * runs on the main thread and is skipped once the service is destroyed.
     */
    private void sendStationControl(String action, @Nullable StationControlCallback callback) {
        String token = MainActivity.controlTokenFromStationUrl(stationUrl());
        if (token.isEmpty()) {
            if (callback != null && !serviceDestroyed) {
                mainHandler.post(() -> {
                    if (!serviceDestroyed) callback.onComplete(false);
                });
            }
            return;
        }
        controlIo.execute(() -> {
            boolean success = false;
            try {
                JSONObject body = new JSONObject()
                    .put("token", token)
                    .put("action", action);
                JSONObject result = new JSONObject(postJson(controlUrl(), body.toString()));
                success = result.optBoolean("ok", false);
            } catch (Exception ignored) {
                // Control failures are reported to the callback as unsuccessful.
            }
            if (callback != null && !serviceDestroyed) {
                boolean completed = success;
                mainHandler.post(() -> {
                    if (!serviceDestroyed) callback.onComplete(completed);
                });
            }
        });
    }

    /**
     * First poll 1200 ms after start, then every 6000 ms; onDestroy removes the loop along with
     * all other handler callbacks.
     */
    private void refreshStatusSoon() {
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                refreshStatusOnce();
                mainHandler.postDelayed(this, 6000L);
            }
        }, 1200L);
    }

    /**
     * Fetches status for the current mode on io and applies it on the main thread. The mode switch
     * generation, stream generation and a per-poll number are captured now, so a poll overtaken by
     * a mode switch, queue rebuild or newer poll is dropped. In talk mode, a request in progress
     * makes the poll retry its completion, and a request clip is handed to
     * maybeStartTalkRequestClip instead of updating metadata.
     */
    private void refreshStatusOnce() {
        if (serviceDestroyed) return;
        long generation = modeSwitchGeneration;
        long liveGeneration = streamGeneration;
        long requestGeneration = ++statusRequestGeneration;
        boolean requestedTalkMode = isNativeTalkModeActive();
        io.execute(() -> {
            try {
                JSONObject json = new JSONObject(readUrl(statusUrlForMode(requestedTalkMode)));
                if (generation != modeSwitchGeneration
                    || requestedTalkMode != isNativeTalkModeActive()) return;
                if (requestedTalkMode
                    && (!activeTalkRequestId.isEmpty()
                        || talkRequestCompletionInFlight
                        || !pendingTalkRequestCompletionId.isEmpty())) {
                    // A Talk request is still active; retry its completion instead
                    // of applying this status.
                    mainHandler.post(this::retryPendingTalkRequestCompletion);
                    return;
                }
                if (requestedTalkMode) {
                    TalkRequestClient.TalkClip requestedClip = TalkRequestClient.TalkClip.fromJson(json);
                    if (requestedClip.request) {
                        mainHandler.post(() -> {
                            if (generation == modeSwitchGeneration && isNativeTalkModeActive()) {
                                maybeStartTalkRequestClip(requestedClip);
                            }
                        });
                        return;
                    }
                }
                String title = json.optString("title", requestedTalkMode ? "Muzz Radio Talk" : "Muzz Radio");
                String streamTitle = json.optString("streamTitle", "");
                // Music status with a generic title uses streamTitle when that is specific: a
                // generic title with streamTitle 'A - B' shows 'A - B'.
                String liveSong = !requestedTalkMode
                    && isGenericMuzzTitle(title)
                    && streamTitle != null
                    && !streamTitle.trim().isEmpty()
                    && !isGenericMuzzTitle(streamTitle)
                    ? streamTitle.trim() : title;
                String show = requestedTalkMode
                    ? "Talk Mode"
                    : json.optString("currentShow", "Muzz Radio");
                String fact = requestedTalkMode ? "" : robertaFactFromStatus(json);
                // Without a subtitle the car subtitle is made when applying, from the new show
                // and fact.
                String subtitle = requestedTalkMode
                    ? "Talk Mode"
                    : json.optString("subtitle", "");
                JSONObject trackProgress = json.optJSONObject("trackProgress");
                // Default cover is the talk cover in talk mode, else the current cover; a relative
                // path becomes absolute.
                String cover = absoluteUrl(json.optString(
                    "coverUrl", requestedTalkMode
                        ? origin() + "/muzz-radio-talk-mode-cover.svg"
                        : currentCoverUrl));
                mainHandler.post(() -> {
                    // Delay live metadata by the buffered offset so it matches the audio being heard.
                    long metadataDelayMs = requestedTalkMode ? 0L : bufferedLiveMetadataDelayMs();
                    mainHandler.postDelayed(() -> {
                        // Check again after the delay. onDestroy, a mode switch, a queue rebuild
                        // (which bumps streamGeneration) or a newer applied poll during the wait
                        // makes this result stale, and it is dropped.
                        if (serviceDestroyed
                            || generation != modeSwitchGeneration
                            || liveGeneration != streamGeneration
                            || requestGeneration <= lastAppliedStatusRequestGeneration
                            || requestedTalkMode != isNativeTalkModeActive()) return;
                        // Marks this poll applied so older polls still waiting are dropped.
                        lastAppliedStatusRequestGeneration = requestGeneration;
                        String previousTitle = currentTitle;
                        currentTitle = liveSong;
                        currentShow = show;
                        currentRobertaFact = fact;
                        currentSubtitle = subtitle.isEmpty() ? carSubtitle() : subtitle;
                        if (requestedTalkMode) {
                            clearTrackProgress();
                        } else {
                            applyTrackProgress(trackProgress);
                        }
                        boolean sameCover = cover.equals(currentCoverUrl);
                        // A new cover or title moves the artwork generation.
                        if (!sameCover || !currentTitle.equals(previousTitle)) artworkGeneration = System.currentTimeMillis();
                        currentCoverUrl = cover;
                        // Downloads only when the cover changed or none is loaded.
                        if (!sameCover || currentArtwork == null) loadArtworkBitmap(cover);
                        if (player != null && player.getMediaItemCount() >= 1) {
                            refreshCurrentMediaItemMetadata();
                            // While playback is not wanted, the queue is rebuilt so a later play
                            // starts with the new metadata and a new stream URL.
                            if (!userRequestedPlay && !player.isPlaying()) resetQueueToLive();
                        }
                        if (librarySession != null) {
                            // Tells browsers the root's two children changed, since their metadata
                            // follows status.
                            librarySession.notifyChildrenChanged(ROOT_ID, 2, null);
                            publishCarControls();
                        }
                        updatePlaybackNotification();
                        // Unforced, so the 25 s throttle applies.
                        sendListenerHeartbeat(player != null && player.isPlaying() ? "playing" : "open", false);
                    }, metadataDelayMs);
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Delay before showing live metadata: 0 for progressive or Cast playback, otherwise the
     * player's live offset capped at 60 000 ms, or 30 000 ms when unknown. An offset of 45 000 ms
     * gives 45 000; 75 000 gives 60 000.
     */
    private long bufferedLiveMetadataDelayMs() {
        if (progressiveMusicFallback || playbackUsesCast()) return 0L;
        if (player == null) return LIVE_TARGET_OFFSET_MS;
        try {
            long live = player.getCurrentLiveOffset();
            if (live != C.TIME_UNSET && live > 0L) {
                return Math.min(LIVE_MAX_OFFSET_MS, live);
            }
        } catch (Throwable ignored) {
        }
        return LIVE_TARGET_OFFSET_MS;
    }

    /**
     * Blocking GET returning the body as UTF-8, with 10 s to connect and 15 s per read; its
     * callers run it on background executors.
     */
    private String readUrl(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod("GET");
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * True for blank text or either of the station's two default names, ignoring case and
     * surrounding spaces.
     */
    private boolean isGenericMuzzTitle(String title) {
        String normalized = title == null ? "" : title.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() || "muzz radio".equals(normalized) || "muzz radio station".equals(normalized);
    }

    /**
     * Read from preferences on every call and normalised by MainActivity, so a new station URL
     * applies at once.
     */
    private String stationUrl() {
        return MainActivity.normalizeStationUrl(
            getSharedPreferences("muzz_radio", MODE_PRIVATE).getString("station_url", "")
        );
    }

    /**
     * Read on every call; apply in setNativeTalkModeActive updates the in-memory preferences
     * immediately, so later reads in this process see the new mode.
     */
    private boolean isNativeTalkModeActive() {
        return getSharedPreferences("muzz_radio", MODE_PRIVATE).getBoolean("talk_mode_active", false);
    }

    private void setNativeTalkModeActive(boolean active) {
        getSharedPreferences("muzz_radio", MODE_PRIVATE).edit().putBoolean("talk_mode_active", active).apply();
    }

    /**
     * Switches between music and talk. It invalidates pending controls and older switches, stores
     * the mode, resets titles and artwork so the old mode's text does not linger, stops and clears
     * the player, then builds the new mode's queue. Playback resumes when the host asked for the
     * switch or audio was wanted; a check 900 ms later ends modeSwitchInFlight and starts retries
     * if audio has not begun.
     */
    private void switchNativeMode(boolean talkMode, boolean hostInitiated) {
        if (player == null) return;
        playControlTone("mode");
        startTransportProgress(talkMode ? "Switching to talk mode" : "Returning to music",
            6500L);
        long generation = ++modeSwitchGeneration;
        // Invalidates any pending station control callback.
        ++stationControlGeneration;
        stationControlInFlight = false;
        boolean shouldPlay = hostInitiated || userRequestedPlay || player.isPlaying();
        modeSwitchInFlight = true;
        setNativeTalkModeActive(talkMode);
        if (talkMode) talkModeEnteredAtMs = System.currentTimeMillis();
        if (!talkMode) {
            activeTalkRequestId = "";
            loadingTalkRequestId = "";
            pendingTalkRequestClip = null;
        }
        if (!talkMode && !playbackUsesCast()) {
            // Returning to music starts again on the HLS stream.
            progressiveMusicFallback = false;
            lowLatencyControlPending = false;
        }
        // Forced past the time throttle so the server sees the switch.
        sendListenerHeartbeat(talkMode ? "switching-to-talk" : "switching-to-music", true);
        // Clear the old mode's song text and artwork before the next status fetch.
        currentTitle = talkMode ? "Muzz Radio Talk" : "Muzz Radio";
        currentShow = talkMode ? "Talk Mode" : "Muzz Radio";
        currentRobertaFact = "";
        currentSubtitle = talkMode ? "Talk Mode" : "Muzz Radio";
        clearTrackProgress();
        currentCoverUrl = talkMode
            ? origin() + "/muzz-radio-talk-mode-cover.svg"
            : "https://cdn.station.example/muzz-radio-icon-512.png";
        currentArtwork = null;
        artworkGeneration = System.currentTimeMillis();
        clearLiveReconnect();
        stationControlInFlight = false;
        // Stopped and cleared first so the old stream's buffer does not play under the new mode.
        forcePlayerRetune();
        resetQueueToLiveForMode(talkMode);
        publishCarControls();
        if (shouldPlay) {
            userRequestedPlay = true;
            persistNativePlayRequested();
            player.setPlayWhenReady(true);
            player.play();
        }
        updatePlaybackNotification();
        // Verify playback shortly after the switch, then keep retrying briefly.
        // First check, 900 ms after the switch. If playback has not started, a stopped or failed
        // player gets a reconnect, and any other state is told to play again.
        mainHandler.postDelayed(() -> {
            // A newer switch supersedes this check.
            if (generation != modeSwitchGeneration) return;
            modeSwitchInFlight = false;
            if (shouldPlay && !player.isPlaying()) {
                int state = player.getPlaybackState();
                if (state == Player.STATE_IDLE || state == Player.STATE_ENDED || player.getPlayerError() != null) {
                    scheduleLiveReconnect(700L);
                } else {
                    player.setPlayWhenReady(true);
                    player.play();
                }
            }
            // Keeps checking for up to 12 more rounds until audio plays.
            if (shouldPlay) ensureModeSwitchPlayback(generation, talkMode, 12);
            refreshStatusOnce();
            if (player.isPlaying()) {
                finishTransportProgress(talkMode ? "Talk mode live" : "Music mode live");
            }
            updatePlaybackNotification();
        }, 900L);
    }

    /**
     * Checks every 1200 ms, up to remainingChecks times (12 from a switch, about 14.4 s), and
     * stops once audio plays, the mode changes, a newer switch starts or playback is no longer
     * wanted. A stopped, ended or failed player is retuned; in talk mode it is also retuned on
     * every even remaining count. After the last check a reconnect is scheduled if still silent.
     */
    private void ensureModeSwitchPlayback(long generation, boolean talkMode, int remainingChecks) {
        if (remainingChecks <= 0) {
            if (generation == modeSwitchGeneration && player != null && isNativeTalkModeActive() == talkMode && userRequestedPlay && !player.isPlaying()) {
                currentSubtitle = talkMode ? "Retuning talk mode" : "Retuning music";
                scheduleLiveReconnect(700L);
                updatePlaybackNotification();
            }
            return;
        }
        mainHandler.postDelayed(() -> {
            if (generation != modeSwitchGeneration || player == null || isNativeTalkModeActive() != talkMode || !userRequestedPlay) return;
            if (player.isPlaying()) {
                finishTransportProgress(talkMode ? "Talk mode live" : "Music mode live");
                updatePlaybackNotification();
                return;
            }
            if (!player.isPlaying()) {
                int state = player.getPlaybackState();
                if (state == Player.STATE_IDLE || state == Player.STATE_ENDED || player.getPlayerError() != null
                    || (talkMode && remainingChecks % 2 == 0)) {
                    forcePlayerRetune();
                    resetQueueToLiveForMode(talkMode);
                    player.prepare();
                }
                player.setPlayWhenReady(true);
                player.play();
                updatePlaybackNotification();
            }
            ensureModeSwitchPlayback(generation, talkMode, remainingChecks - 1);
        }, 1200L);
    }

    /**
     * Each step is guarded on its own so one failure does not skip the rest; with Cast active the
     * local player is stopped and cleared too.
     */
    private void forcePlayerRetune() {
        if (player == null) return;
        try {
            player.stop();
        } catch (Throwable ignored) {
        }
        try {
            player.clearMediaItems();
        } catch (Throwable ignored) {
        }
        try {
            if (localPlayer != null && localPlayer != player) {
                localPlayer.stop();
                localPlayer.clearMediaItems();
            }
        } catch (Throwable ignored) {
        }
    }

    private String origin() {
        return MainActivity.originFromStationUrl(stationUrl());
    }

    private String streamUrl() {
        return streamUrlForMode(isNativeTalkModeActive());
    }

    /**
     * Cast streams when a Cast session is up, the current talk clip in talk mode, otherwise the
     * HLS playlist, or the progressive music stream when progressiveMusicFallback is set. Each URL
     * ends with androidLive=streamGeneration, so each rebuild uses a new URI.
     */
    private String streamUrlForMode(boolean talkMode) {
        String liveQuery = "?androidLive=" + streamGeneration;
        if (playbackUsesCast()) {
            return origin() + (talkMode ? "/api/radio/talk-cast-stream" : "/api/radio/cast-stream") + liveQuery;
        }
        if (talkMode) {
            return origin() + "/api/radio/talk-stream/current-clip" + liveQuery;
        }
        if (!progressiveMusicFallback) return origin() + "/api/radio/hls/live.m3u8" + liveQuery;
        return origin() + "/api/radio/music-stream" + liveQuery;
    }

    private boolean playbackUsesCast() {
        try {
            return castPlayer != null && castPlayer.isCastSessionAvailable();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String statusUrl() {
        return statusUrlForMode(isNativeTalkModeActive());
    }

    /**
     * Talk status asks for the current clip (clip=1), which is how request clips are discovered.
     */
    private String statusUrlForMode(boolean talkMode) {
        return talkMode
            ? origin() + "/api/radio/talk-stream/status?clip=1"
            : origin() + "/api/radio/public-status";
    }

    private String controlUrl() {
        return origin() + "/api/radio/secret-control";
    }

    private String listenerPingUrl() {
        return origin() + "/api/radio/listener-ping";
    }

    /**
     * Absolute URLs pass through; a path is joined to the station origin with a leading slash
     * added, so 'covers/a.png' becomes the origin plus '/covers/a.png'. Blank input gives the
     * origin's default icon.
     */
    private String absoluteUrl(String value) {
        if (value == null || value.trim().isEmpty()) return origin() + "/muzz-radio-icon-512.png";
        String trimmed = value.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed;
        if (!trimmed.startsWith("/")) trimmed = "/" + trimmed;
        return origin() + trimmed;
    }

    /**
     * Fallback subtitle when status gives none: the song fact first, then a non-default show name,
     * then the station name.
     */
    private String carSubtitle() {
        if (currentRobertaFact != null && !currentRobertaFact.isEmpty()) return "Roberta: " + currentRobertaFact;
        if (currentShow != null && !currentShow.isEmpty() && !"Muzz Radio".equals(currentShow)) {
            return "Muzz Radio - " + currentShow;
        }
        return "Muzz Radio";
    }

    /**
     * Takes the first songFacts entry, an object's text or a plain string, collapses whitespace
     * and keeps at most 132 chars. Longer text is cut at the last '. ' or space at or before 132,
     * or at 132 if that point is before 72, and gets '...' unless it ends in . ! or ?. A 150-char
     * fact whose last space in range is at 120 becomes its first 120 chars plus '...'. Any failure
     * gives an empty string.
     */
    private String robertaFactFromStatus(JSONObject json) {
        try {
            if (!json.has("songFacts")) return "";
            JSONArray facts = json.optJSONArray("songFacts");
            if (facts == null || facts.length() == 0) return "";
            JSONObject first = facts.optJSONObject(0);
            String text = first == null ? facts.optString(0, "") : first.optString("text", "");
            text = text == null ? "" : text.replaceAll("\\s+", " ").trim();
            int maxLength = 132;
            if (text.length() > maxLength) {
                int cut = Math.max(text.lastIndexOf(". ", maxLength), text.lastIndexOf(" ", maxLength));
                if (cut < 72) cut = maxLength;
                text = text.substring(0, cut).trim();
                if (!text.endsWith(".") && !text.endsWith("!") && !text.endsWith("?")) {
                    text = text + "...";
                }
            }
            return text;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Downloads and decodes a cover on io unless it is the one already loaded; blank input or the
     * loaded URL only makes sure some artwork exists. The result is applied only if the cover is
     * still current when it arrives, and a failed download shows the fallback.
     */
    private void loadArtworkBitmap(String url) {
        if (url == null || url.trim().isEmpty() || url.equals(loadedArtworkUrl)) {
            ensureFallbackArtwork(false);
            return;
        }
        final String cleanUrl = url.trim();
        io.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(cleanUrl).openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(7_000);
                connection.setRequestMethod("GET");
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
            final Bitmap loaded = bitmap;
            mainHandler.post(() -> {
                if (!cleanUrl.equals(currentCoverUrl)) return;
                if (loaded != null) {
                    currentArtwork = loaded;
                    loadedArtworkUrl = cleanUrl;
                    // Clearing the key forces the car artwork to be drawn again.
                    currentCarArtworkKey = "";
                } else {
                    ensureFallbackArtwork(true);
                }
                refreshCurrentMediaItemMetadata();
                updatePlaybackNotification();
            });
        });
    }

    /**
     * Uses the launcher stamp as artwork, keeping an existing bitmap unless asked to replace it.
     * The marker stored in loadedArtworkUrl includes artworkGeneration, so the car artwork key
     * changes with it.
     */
    private void ensureFallbackArtwork(boolean replaceExisting) {
        if (!replaceExisting && currentArtwork != null) return;
        try {
            Bitmap fallback = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_neon_stamp);
            if (fallback != null) {
                currentArtwork = fallback;
                loadedArtworkUrl = "android-resource://muzz-radio/fallback-art/" + artworkGeneration;
                currentCarArtworkKey = "";
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Renders the 1024 by 576 car image from the cover, center-cropped to that shape, or a
     * gradient with no cover, and stores the bitmap and its PNG bytes. A key of title, subtitle,
     * fact, loaded cover and mode skips the work when nothing changed; it runs on each
     * notification update and queue reset.
     */
    private void rebuildCarArtwork() {
        String fact = currentRobertaFact == null ? "" : currentRobertaFact.trim();
        String key = currentTitle + "|" + currentSubtitle + "|" + fact + "|" + loadedArtworkUrl + "|" + isNativeTalkModeActive();
        if (key.equals(currentCarArtworkKey) && currentCarArtwork != null) return;
        Bitmap cover = currentArtwork;
        if (cover == null) cover = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_neon_stamp);
        Bitmap bitmap = Bitmap.createBitmap(1024, 576, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (cover != null) {
            canvas.drawBitmap(cover, centerCropRectForTarget(cover.getWidth(), cover.getHeight(), 1024f / 576f), new RectF(0, 0, 1024, 576), paint);
        } else {
            paint.setShader(new LinearGradient(0, 0, 1024, 576, new int[]{Color.rgb(8, 10, 20), Color.rgb(28, 12, 46), Color.rgb(5, 25, 35)}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 1024, 576, paint);
            paint.setShader(null);
        }
        currentCarArtwork = bitmap;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 92, png);
        currentCarArtworkPng = png.toByteArray();
        currentCarArtworkKey = key;
    }

    /**
     * Square center crop.
     */
    private Rect centerCropRect(int width, int height) {
        return centerCropRectForTarget(width, height, 1f);
    }

    /**
     * Largest centered region with the target aspect. A 1000 by 1000 image at 1024/576 keeps the
     * full width and a 563 px band: Rect(0, 218, 1000, 781). Non-positive sizes give a 1 by 1
     * rect.
     */
    private Rect centerCropRectForTarget(int width, int height, float targetAspect) {
        if (width <= 0 || height <= 0) return new Rect(0, 0, 1, 1);
        if ((float) width / height > targetAspect) {
            int crop = Math.max(1, Math.round(height * targetAspect));
            int left = Math.max(0, (width - crop) / 2);
            return new Rect(left, 0, left + crop, height);
        }
        int crop = Math.max(1, Math.round(width / targetAspect));
        int top = Math.max(0, (height - crop) / 2);
        return new Rect(0, top, width, top + crop);
    }

    /**
     * Draws the lines from wrapText, each lineHeight below the one before, starting at y.
     */
    private void drawWrappedText(Canvas canvas, String text, float x, float y, float maxWidth, int maxLines, float lineHeight, Paint paint) {
        List<String> lines = wrapText(text == null ? "" : text, maxWidth, maxLines, paint);
        for (int i = 0; i < lines.size(); i++) canvas.drawText(lines.get(i), x, y + i * lineHeight, paint);
    }

    /**
     * Greedy word wrap to maxWidth with at most maxLines lines; a word wider than maxWidth gets a
     * line of its own. When the limit is reached, the last line is shortened, at the last space
     * beyond index 4 or else by one char, until it fits with '...', and then gets '...' unless it
     * ends in '.' or already holds the whole text.
     */
    private List<String> wrapText(String text, float maxWidth, int maxLines, Paint paint) {
        ArrayList<String> lines = new ArrayList<>();
        String[] words = text.replaceAll("\\s+", " ").trim().split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            String trial = line.length() == 0 ? word : line + " " + word;
            if (paint.measureText(trial) <= maxWidth || line.length() == 0) {
                line.setLength(0);
                line.append(trial);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
                if (lines.size() >= maxLines) break;
            }
        }
        if (line.length() > 0 && lines.size() < maxLines) lines.add(line.toString());
        if (lines.size() == maxLines && words.length > 0) {
            String last = lines.get(lines.size() - 1);
            while (paint.measureText(last + "...") > maxWidth && last.length() > 4) {
                int cut = last.lastIndexOf(' ');
                last = last.substring(0, cut > 4 ? cut : last.length() - 1);
            }
            lines.set(lines.size() - 1, last.endsWith(".") || text.length() <= last.length() ? last : last + "...");
        }
        return lines;
    }

    /**
     * Draws a figure at (x, y) from layout units about 190 wide and 284 tall multiplied by scale:
     * a shadow oval, two coloured arcs, four dark lines, two outlined rounded rectangles each
     * marked with an M-shaped path, and circles and small bars around them.
     */
    private void drawRobota(Canvas canvas, float x, float y, float scale) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Translucent shadow oval drawn first so everything else lies on top.
        paint.setColor(Color.argb(115, 0, 0, 0));
        canvas.drawOval(new RectF(x + 24f * scale, y + 260f * scale, x + 150f * scale, y + 284f * scale), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8f * scale);
        paint.setColor(Color.rgb(80, 205, 255));
        canvas.drawArc(new RectF(x - 4f * scale, y + 54f * scale, x + 58f * scale, y + 154f * scale), 122f, 116f, false, paint);
        paint.setColor(Color.rgb(255, 66, 156));
        canvas.drawArc(new RectF(x + 122f * scale, y + 54f * scale, x + 184f * scale, y + 154f * scale), -58f, 116f, false, paint);
        paint.setStrokeWidth(10f * scale);
        paint.setColor(Color.rgb(7, 18, 47));
        canvas.drawLine(x + 42f * scale, y + 156f * scale, x + 14f * scale, y + 198f * scale, paint);
        canvas.drawLine(x + 128f * scale, y + 156f * scale, x + 162f * scale, y + 190f * scale, paint);
        canvas.drawLine(x + 70f * scale, y + 222f * scale, x + 58f * scale, y + 260f * scale, paint);
        canvas.drawLine(x + 104f * scale, y + 222f * scale, x + 118f * scale, y + 260f * scale, paint);

        // Upper rounded rectangle: fill, outline, then a dark inset carrying the M path.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(247, 251, 255));
        canvas.drawRoundRect(new RectF(x + 34f * scale, y + 10f * scale, x + 138f * scale, y + 92f * scale), 34f * scale, 34f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7f * scale);
        paint.setColor(Color.rgb(7, 18, 47));
        canvas.drawRoundRect(new RectF(x + 34f * scale, y + 10f * scale, x + 138f * scale, y + 92f * scale), 34f * scale, 34f * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(6, 20, 46));
        canvas.drawRoundRect(new RectF(x + 52f * scale, y + 30f * scale, x + 120f * scale, y + 72f * scale), 13f * scale, 13f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f * scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.rgb(125, 185, 255));
        Path visorLetterM = new Path();
        visorLetterM.moveTo(x + 68f * scale, y + 62f * scale);
        visorLetterM.lineTo(x + 68f * scale, y + 44f * scale);
        visorLetterM.lineTo(x + 86f * scale, y + 58f * scale);
        visorLetterM.lineTo(x + 104f * scale, y + 44f * scale);
        visorLetterM.lineTo(x + 104f * scale, y + 62f * scale);
        canvas.drawPath(visorLetterM, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(21, 107, 255));
        canvas.drawCircle(x + 24f * scale, y + 52f * scale, 14f * scale, paint);
        canvas.drawCircle(x + 148f * scale, y + 52f * scale, 14f * scale, paint);
        // Lower rounded rectangle, drawn the same way with its own M path.
        paint.setColor(Color.rgb(247, 251, 255));
        canvas.drawRoundRect(new RectF(x + 44f * scale, y + 96f * scale, x + 128f * scale, y + 174f * scale), 24f * scale, 24f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7f * scale);
        paint.setColor(Color.rgb(7, 18, 47));
        canvas.drawRoundRect(new RectF(x + 44f * scale, y + 96f * scale, x + 128f * scale, y + 174f * scale), 24f * scale, 24f * scale, paint);
        paint.setStrokeWidth(9f * scale);
        paint.setColor(Color.rgb(125, 185, 255));
        Path chestLetterM = new Path();
        chestLetterM.moveTo(x + 66f * scale, y + 148f * scale);
        chestLetterM.lineTo(x + 66f * scale, y + 116f * scale);
        chestLetterM.lineTo(x + 86f * scale, y + 135f * scale);
        chestLetterM.lineTo(x + 106f * scale, y + 116f * scale);
        chestLetterM.lineTo(x + 106f * scale, y + 148f * scale);
        canvas.drawPath(chestLetterM, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(16, 35, 75));
        canvas.drawCircle(x + 8f * scale, y + 204f * scale, 17f * scale, paint);
        paint.setColor(Color.rgb(247, 251, 255));
        canvas.drawCircle(x + 166f * scale, y + 196f * scale, 17f * scale, paint);
        canvas.drawRoundRect(new RectF(x + 42f * scale, y + 254f * scale, x + 82f * scale, y + 274f * scale), 8f * scale, 8f * scale, paint);
        canvas.drawRoundRect(new RectF(x + 96f * scale, y + 254f * scale, x + 136f * scale, y + 274f * scale), 8f * scale, 8f * scale, paint);
    }

    /**
     * Creates the low-importance playback channel on Android O and later; creating an existing
     * channel again only updates it.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Muzz Radio playback", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Muzz Radio player controls");
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    /**
     * PendingIntent that starts this service with an action; each notification button passes its
     * own request code, 21 to 24.
     */
    private PendingIntent serviceIntent(String action, int requestCode) {
        Intent intent = new Intent(this, MuzzRadioService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent contentIntent() {
        return PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Redraws the notification and publishes state elsewhere: it stores the play flags, rebuilds
     * the car artwork and updates the platform session. The buttons are rewind, play or pause,
     * fast-forward and the mode switch, the first three in compact view. The service runs in the
     * foreground while playback is wanted; otherwise the notification is posted plainly and
     * foreground is dropped without removing it.
     */
    private void updatePlaybackNotification() {
        if (player == null || librarySession == null) return;
        persistNativePlayRequested();
        boolean playing = player.isPlaying();
        persistNativeActualPlaying(playing);
        rebuildCarArtwork();
        updateNotificationSession(playing);
        int playIcon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playLabel = playing ? "Pause" : "Play";
        String playAction = playing ? ACTION_PAUSE : ACTION_PLAY;
        boolean talkMode = isNativeTalkModeActive();
        String modeLabel = talkMode ? "Music" : "Talk";
        String modeAction = talkMode ? ACTION_MUSIC_MODE : ACTION_TALK_MODE;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(activeMetadataTitle(talkMode))
            .setContentText(activeMetadataArtist(talkMode) + " - " + activeMetadataSubtitle(talkMode))
            .setSubText("Muzz Radio")
            .setLargeIcon(notificationArtwork())
            .setContentIntent(contentIntent())
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            // Frequent progress updates must not replay the alert.
            .setOnlyAlertOnce(true)
            .setOngoing(userRequestedPlay)
            .setProgress(notificationProgressMax(), notificationProgressValue(), false)
            .addAction(android.R.drawable.ic_media_previous, "Rewind", serviceIntent(ACTION_PREVIOUS, 21))
            .addAction(playIcon, playLabel, serviceIntent(playAction, 22))
            .addAction(android.R.drawable.ic_media_next, "FF", serviceIntent(ACTION_NEXT, 23))
            .addAction(android.R.drawable.ic_menu_sort_by_size, modeLabel, serviceIntent(modeAction, 24))
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(notificationSession != null
                    ? notificationSession.getSessionToken() : librarySession.getPlatformToken())
                .setShowActionsInCompactView(0, 1, 2));
        Notification notification = builder.build();
        if (userRequestedPlay) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.notify(NOTIFICATION_ID, notification);
            stopForeground(false);
        }
    }

    /**
     * Position is -1, which the platform reads as unknown, when no track length is known; speed is
     * 1 while playing and 0 otherwise.
     */
    private void updateNotificationSession(boolean playing) {
        if (notificationSession == null) return;
        long actions = (playing ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY)
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_REWIND
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_FAST_FORWARD;
        long position = currentTrackPositionMs();
        PlaybackState.Builder state = new PlaybackState.Builder()
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                position,
                playing ? 1f : 0f)
            .setActions(actions);
        notificationSession.setPlaybackState(state.build());
        boolean talkMode = isNativeTalkModeActive();
        String artist = activeMetadataArtist(talkMode);
        android.media.MediaMetadata.Builder metadata = new android.media.MediaMetadata.Builder()
            .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, activeMetadataTitle(talkMode))
            .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_TITLE, activeMetadataTitle(talkMode))
            .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, talkMode ? activeMetadataSubtitle(true) : artist)
            .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART_URI, currentCoverUrl)
            .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, currentCoverUrl);
        if (talkMode) {
            metadata.putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, "Talk Mode");
        }
        // Only music tracks report a finite duration.
        if (currentTrackDurationMs > 0L && !talkMode) {
            metadata.putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, currentTrackDurationMs);
        }
        notificationSession.setMetadata(metadata.build());
        notificationSession.setActive(true);
    }

    /**
     * Scales the cover so its longer side is at most 320 px: 1024 by 576 becomes 320 by 180.
     * Smaller images are returned as they are.
     */
    private Bitmap notificationArtwork() {
        Bitmap source = currentArtwork;
        if (source == null) return null;
        int largest = Math.max(source.getWidth(), source.getHeight());
        if (largest <= 320) return source;
        float scale = 320f / largest;
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * observeForever is used because the service is not a lifecycle owner, and onDestroy removes
     * the observer. A null type counts as not connected, and any setup failure leaves car tracking
     * off.
     */
    private void observeCarConnection() {
        try {
            carConnection = new CarConnection(this);
            carConnectionObserver = type -> mainHandler.post(() ->
                handleCarConnectionChanged(type == null
                    ? CarConnection.CONNECTION_TYPE_NOT_CONNECTED
                    : type));
            carConnection.getType().observeForever(carConnectionObserver);
        } catch (Throwable ignored) {
            // Car connection tracking is optional.
            carConnection = null;
            carConnectionObserver = null;
        }
    }

    private boolean isCarConnectionActive() {
        return carConnectionType != CarConnection.CONNECTION_TYPE_NOT_CONNECTED;
    }

    /**
     * Connecting arms disconnect handling if playback is wanted, and a reconnect within the
     * confirmation window resumes a session paused by the disconnect. A disconnect acts only after
     * a real connection during which playback was seen, and not under Cast: it pauses, clears the
     * play request and after 1200 ms stops the player unless the car is back.
     */
    private void handleCarConnectionChanged(int type) {
        int previous = carConnectionType;
        carConnectionType = type;
        if (isCarConnectionActive()) {
            if (userRequestedPlay || (player != null && player.isPlaying())) {
                playbackObservedDuringCarConnection = true;
            }
            if (pausedForCarDisconnect && carDisconnectHadPlaybackRequest) {
                // The car reconnected within the confirmation window; resume playback.
                cancelPendingCarDisconnectStop();
                pausedForCarDisconnect = false;
                carDisconnectHadPlaybackRequest = false;
                userRequestedPlay = true;
                persistNativePlayRequested();
                if (player != null && !player.isPlaying()) {
                    resetQueueToLive();
                    player.play();
                }
                updatePlaybackNotification();
            }
            return;
        }
        if (previous == CarConnection.CONNECTION_TYPE_NOT_CONNECTED || !playbackObservedDuringCarConnection) return;
        if (playbackUsesCast()) {
            // A car disconnect does not stop an active Cast session.
            return;
        }
        boolean wasPlaying = userRequestedPlay || (player != null && player.isPlaying());
        carDisconnectHadPlaybackRequest = wasPlaying;
        // Nothing was playing, so disarm until playback happens during the next connection.
        if (!wasPlaying) {
            playbackObservedDuringCarConnection = false;
            return;
        }
        clearLiveReconnect();
        userRequestedPlay = false;
        persistNativePlayRequested();
        if (player != null) player.pause();
        persistNativeActualPlaying(false);
        pausedForCarDisconnect = true;
        updatePlaybackNotification();
        sendListenerHeartbeat("car-disconnected", true);
        // Stops for good only if still paused by the disconnect and the car has not returned.
        carDisconnectStopRunnable = () -> {
            carDisconnectStopRunnable = null;
            if (!pausedForCarDisconnect || isCarConnectionActive()) return;
            pausedForCarDisconnect = false;
            carDisconnectHadPlaybackRequest = false;
            playbackObservedDuringCarConnection = false;
            clearLiveReconnect();
            if (player != null) player.stop();
            persistNativeActualPlaying(false);
            updatePlaybackNotification();
        };
        mainHandler.postDelayed(carDisconnectStopRunnable, CAR_DISCONNECT_CONFIRM_MS);
    }

    private void cancelPendingCarDisconnectStop() {
        if (carDisconnectStopRunnable != null) {
            mainHandler.removeCallbacks(carDisconnectStopRunnable);
            carDisconnectStopRunnable = null;
        }
    }

    /**
     * Stored flags readable by other app components; updatePlaybackNotification writes them on
     * every redraw.
     */
    private void persistNativePlayRequested() {
        getSharedPreferences("muzz_radio", MODE_PRIVATE)
            .edit()
            .putBoolean("native_play_requested", userRequestedPlay)
            .apply();
    }

    private void persistNativeActualPlaying(boolean playing) {
        getSharedPreferences("muzz_radio", MODE_PRIVATE)
            .edit()
            .putBoolean("native_actually_playing", playing)
            .apply();
    }

    /**
     * Saved volume clamped to 0..1, 0.86 when never set.
     */
    private float savedNativeVolume() {
        return Math.max(0f, Math.min(1f,
            getSharedPreferences("muzz_radio", MODE_PRIVATE).getFloat("native_volume", 0.86f)));
    }

    private void setNativeVolume(float volume) {
        float clamped = Math.max(0f, Math.min(1f, volume));
        getSharedPreferences("muzz_radio", MODE_PRIVATE)
            .edit()
            .putFloat("native_volume", clamped)
            .apply();
        if (player != null) player.setVolume(clamped);
    }

    /**
     * Posts a presence ping with device details, mode, player state and title. State, title, mode
     * and token are captured on the calling thread; a blank playerState becomes playing or open
     * from the player's actual state.
     */
    private void sendListenerHeartbeat(String playerState, boolean force) {
        long now = System.currentTimeMillis();
        // Unforced pings are sent at most once per 25 000 ms. Any ping, forced or not, is dropped
        // while another is still in flight, and after onDestroy has sent "closed".
        if ((!force && now - lastListenerHeartbeatAtMs < LISTENER_HEARTBEAT_MIN_MS)
            || listenerHeartbeatInFlight || serviceDestroyed) {
            return;
        }
        lastListenerHeartbeatAtMs = now;
        listenerHeartbeatInFlight = true;
        boolean talkMode = isNativeTalkModeActive();
        boolean playing = player != null && player.isPlaying();
        String title = currentTitle == null || currentTitle.trim().isEmpty() ? "Muzz Radio" : currentTitle.trim();
        String state = playerState == null || playerState.trim().isEmpty()
            ? (playing ? "playing" : "open")
            : playerState.trim();
        String token = MainActivity.controlTokenFromStationUrl(stationUrl());
        listenerIo.execute(() -> {
            try {
                JSONObject device = new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                    .put("model", Build.MODEL == null ? "" : Build.MODEL)
                    .put("device", Build.DEVICE == null ? "" : Build.DEVICE)
                    .put("androidVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("appVersion", packageVersionName())
                    .put("installId", MainActivity.getOrCreateInstallId(this))
                    .put("station", MainActivity.displayUrl(stationUrl()));
                JSONObject body = new JSONObject()
                    .put("token", token)
                    .put("client", "android-app")
                    .put("surface", "native-service")
                    .put("mode", talkMode ? "talk" : "music")
                    .put("playerState", state)
                    .put("title", title)
                    .put("device", device);
                postJson(listenerPingUrl(), body.toString());
            } catch (Exception ignored) {
                // Listener presence is observational only; it must never affect playback.
            } finally {
                // Cleared in finally so a failed ping does not block later ones.
                listenerHeartbeatInFlight = false;
            }
        });
    }

    /**
     * Sends the closed ping through listenerIo and blocks the calling thread up to 1200 ms waiting
     * for it. It builds its own request because sendListenerHeartbeat refuses to run once
     * serviceDestroyed is set.
     */
    private void sendListenerGoodbyeBlocking() {
        // Give the closing ping a bounded chance to be sent before teardown.
        CountDownLatch latch = new CountDownLatch(1);
        try {
            String token = MainActivity.controlTokenFromStationUrl(stationUrl());
            boolean talkMode = isNativeTalkModeActive();
            listenerIo.execute(() -> {
                try {
                    JSONObject device = new JSONObject()
                        .put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                        .put("model", Build.MODEL == null ? "" : Build.MODEL)
                        .put("device", Build.DEVICE == null ? "" : Build.DEVICE)
                        .put("androidVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
                        .put("sdk", Build.VERSION.SDK_INT)
                        .put("appVersion", packageVersionName())
                        .put("installId", MainActivity.getOrCreateInstallId(this))
                        .put("station", MainActivity.displayUrl(stationUrl()));
                    JSONObject body = new JSONObject()
                        .put("token", token)
                        .put("client", "android-app")
                        .put("surface", "native-service")
                        .put("mode", talkMode ? "talk" : "music")
                        .put("playerState", "closed")
                        .put("title", "")
                        .put("device", device);
                    postJson(listenerPingUrl(), body.toString());
                } catch (Exception ignored) {
                } finally {
                    latch.countDown();
                }
            });
            latch.await(1200L, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            latch.countDown();
        }
    }

    /**
     * App version name for the ping, using the flags overload on Android 13 and later; empty on
     * any failure.
     */
    private String packageVersionName() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
            }
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Blocking JSON POST returning the response body. Control calls may wait 55 s for the reply,
     * other posts 12 s. A non-2xx status reads the error body and then throws, so callers treat it
     * as failure.
     */
    private String postJson(String requestUrl, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(requestUrl.contains("/api/radio/secret-control") ? 55_000 : 12_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
        int statusCode = connection.getResponseCode();
        InputStream input = statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
        String response = "";
        if (input != null) {
            try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
                response = new String(output.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        }
        if (statusCode < 200 || statusCode >= 300) {
            connection.disconnect();
            throw new IllegalStateException("Control failed: " + statusCode);
        }
        connection.disconnect();
        return response;
    }

    /**
     * Marks the service destroyed first, so pending callbacks and pings stop, and invalidates
     * station controls and skip fades. The goodbye ping runs before the executors shut down, since
     * it needs listenerIo. Handler callbacks are removed before sessions and players are released,
     * so no delayed task touches a released player; the local player is released separately only
     * when it was not the active one.
     */
    @Override
    public void onDestroy() {
        serviceDestroyed = true;
        stationControlGeneration += 1L;
        skipVolumeGeneration += 1L;
        stationControlInFlight = false;
        userRequestedPlay = false;
        persistNativePlayRequested();
        persistNativeActualPlaying(false);
        sendListenerGoodbyeBlocking();
        cancelPendingCarDisconnectStop();
        if (carConnection != null && carConnectionObserver != null) {
            try {
                carConnection.getType().removeObserver(carConnectionObserver);
            } catch (Throwable ignored) {
            }
        }
        carConnectionObserver = null;
        carConnection = null;
        mainHandler.removeCallbacksAndMessages(null);
        if (controlTone != null) {
            controlTone.release();
            controlTone = null;
        }
        releaseSkipTransitionBridge();
        stopForeground(true);
        if (librarySession != null) {
            librarySession.release();
            librarySession = null;
        }
        if (notificationSession != null) {
            notificationSession.setActive(false);
            notificationSession.release();
            notificationSession = null;
        }
        boolean sameLocalPlayer = player == localPlayer;
        if (player != null) {
            player.release();
            player = null;
        }
        if (localPlayer != null && !sameLocalPlayer) {
            localPlayer.release();
            localPlayer = null;
        }
        io.shutdownNow();
        controlIo.shutdownNow();
        listenerIo.shutdownNow();
        requestIo.shutdownNow();
        super.onDestroy();
    }

    /**
     * Media3 callback for controllers and browsers: exposes station commands, maps seeks to
     * station controls, and turns request selections into server queue calls.
     */
    private class LibraryCallback implements MediaLibraryService.MediaLibrarySession.Callback {
        /**
         * Accepts each controller with the four station commands added and every seek and
         * previous/next player command removed, so controllers offer the rewind and fast-forward
         * buttons instead of seeking the live stream.
         */
        @Override
        public androidx.media3.session.MediaSession.ConnectionResult onConnect(
            androidx.media3.session.MediaSession session,
            androidx.media3.session.MediaSession.ControllerInfo controller
        ) {
            SessionCommands commands = androidx.media3.session.MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                .buildUpon()
                .add(COMMAND_PREVIOUS)
                .add(COMMAND_NEXT)
                .add(COMMAND_MUSIC_MODE)
                .add(COMMAND_TALK_MODE)
                .build();
            Player.Commands playerCommands = androidx.media3.session.MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .remove(Player.COMMAND_SEEK_TO_NEXT)
                .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .remove(Player.COMMAND_SEEK_BACK)
                .remove(Player.COMMAND_SEEK_FORWARD)
                .build();
            return new androidx.media3.session.MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
                .setAvailablePlayerCommands(playerCommands)
                .setCustomLayout(carTransportButtons())
                .setMediaButtonPreferences(transportButtonPreferences())
                .build();
        }

        /**
         * Uses the service's key handling first; anything it does not consume goes to media3's
         * default.
         */
        @Override
        public boolean onMediaButtonEvent(
            androidx.media3.session.MediaSession session,
            androidx.media3.session.MediaSession.ControllerInfo controllerInfo,
            Intent intent
        ) {
            if (handleMediaButtonIntent(intent)) return true;
            return MediaLibraryService.MediaLibrarySession.Callback.super.onMediaButtonEvent(session, controllerInfo, intent);
        }

        /**
         * Commands other than the seek commands keep media3's default handling.
         */
        @Override
        public int onPlayerCommandRequest(
            androidx.media3.session.MediaSession session,
            androidx.media3.session.MediaSession.ControllerInfo controller,
            int playerCommand
        ) {
            // Turn seek commands into station next/previous controls and reject the raw seek.
            if (playerCommand == Player.COMMAND_SEEK_TO_NEXT
                || playerCommand == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                || playerCommand == Player.COMMAND_SEEK_FORWARD) {
                translateCarControl("skip");
                return SessionResult.RESULT_ERROR_NOT_SUPPORTED;
            }
            if (playerCommand == Player.COMMAND_SEEK_TO_PREVIOUS
                || playerCommand == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
                || playerCommand == Player.COMMAND_SEEK_BACK) {
                translateCarControl("previous");
                return SessionResult.RESULT_ERROR_NOT_SUPPORTED;
            }
            return MediaLibraryService.MediaLibrarySession.Callback.super.onPlayerCommandRequest(
                session, controller, playerCommand);
        }

        /**
         * Runs the four station commands and reports success at once; other commands get the
         * default handling.
         */
        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
            androidx.media3.session.MediaSession session,
            androidx.media3.session.MediaSession.ControllerInfo controller,
            SessionCommand customCommand,
            Bundle args
        ) {
            String action = customCommand.customAction;
            if (ACTION_PREVIOUS.equals(action)) translateCarControl("previous");
            else if (ACTION_NEXT.equals(action)) translateCarControl("skip");
            else if (ACTION_MUSIC_MODE.equals(action)) switchNativeMode(false, true);
            else if (ACTION_TALK_MODE.equals(action)) switchNativeMode(true, true);
            else return MediaLibraryService.MediaLibrarySession.Callback.super.onCustomCommand(
                session, controller, customCommand, args);
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        /**
         * Choosing the music or talk entry stores that mode before the queue is built, so the
         * returned three items use its stream; other ids get the current mode's queue. Only the
         * first item's id is looked at.
         */
        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
            androidx.media3.session.MediaSession session,
            androidx.media3.session.MediaSession.ControllerInfo controller,
            List<MediaItem> mediaItems
        ) {
            // Request selections are queued at the station, not added to the player.
            String selectedId = mediaItems.isEmpty() ? "" : mediaItems.get(0).mediaId;
            if (selectedId.startsWith(TALK_REQUEST_MEDIA_ID_PREFIX)) {
                queueTalkRequestSelection(selectedId, null);
                return Futures.immediateFuture(ImmutableList.of());
            }
            if (selectedId.startsWith(REQUEST_MEDIA_ID_PREFIX)) {
                queueRequestSelection(selectedId, null);
                return Futures.immediateFuture(ImmutableList.of());
            }
            mediaItemForRequestedMode(mediaItems);
            return Futures.immediateFuture(buildPlaybackQueue());
        }

        /**
         * Request selections are queued and then fail the call, so the playing stream stays; other
         * selections store the chosen mode and replace the queue, starting at the live item.
         */
        @Override
        public ListenableFuture<androidx.media3.session.MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
            androidx.media3.session.MediaSession session,
            androidx.media3.session.MediaSession.ControllerInfo controller,
            List<MediaItem> mediaItems,
            int startIndex,
            long startPositionMs
        ) {
            String selectedId = mediaItems.isEmpty() ? "" : mediaItems.get(0).mediaId;
            if (selectedId.startsWith(TALK_REQUEST_MEDIA_ID_PREFIX)) {
                queueTalkRequestSelection(selectedId, null);
                return Futures.immediateFailedFuture(
                    new UnsupportedOperationException(
                        "A talk request does not replace the active stream"));
            }
            if (selectedId.startsWith(REQUEST_MEDIA_ID_PREFIX)) {
                queueRequestSelection(selectedId, null);
                return Futures.immediateFailedFuture(
                    new UnsupportedOperationException(
                        "A radio request does not replace the live stream"));
            }
            mediaItemForRequestedMode(mediaItems);
            return Futures.immediateFuture(
                new androidx.media3.session.MediaSession.MediaItemsWithStartPosition(buildPlaybackQueue(), 1, C.TIME_UNSET));
        }

        /**
         * Used by media3 when a controller asks to resume playback.
         */
        @Override
        public ListenableFuture<androidx.media3.session.MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
            androidx.media3.session.MediaSession session,
            androidx.media3.session.MediaSession.ControllerInfo controller
        ) {
            // Resume with a fresh live queue at the default position.
            return Futures.immediateFuture(
                new androidx.media3.session.MediaSession.MediaItemsWithStartPosition(buildPlaybackQueue(), 1, C.TIME_UNSET));
        }

        /**
         * Root item with params that tell the browser whether search is available.
         */
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibraryService.MediaLibrarySession session, androidx.media3.session.MediaSession.ControllerInfo browser, MediaLibraryService.LibraryParams params) {
            return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), searchEnabledParams(params)));
        }

        /**
         * Runs a talk topic or song search by current mode on requestIo. Without a token it fails
         * with PERMISSION_DENIED, and an empty key gives BAD_VALUE. Results are cached under the
         * key before the browser is notified, so the following onGetSearchResult reads them.
         */
        @Override
        public ListenableFuture<LibraryResult<Void>> onSearch(
            MediaLibraryService.MediaLibrarySession session,
            androidx.media3.session.MediaSession.ControllerInfo browser,
            String query,
            MediaLibraryService.LibraryParams params
        ) {
            boolean talkMode = isNativeTalkModeActive();
            String key = RequestModeRouter.searchKey(query, talkMode);
            if (!requestSearchAvailable()) {
                return Futures.immediateFuture(
                    LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED, params));
            }
            if (key.isEmpty()) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE, params));
            }
            SettableFuture<LibraryResult<Void>> future = SettableFuture.create();
            requestIo.execute(() -> {
                try {
                    ImmutableList<MediaItem> results = talkMode
                        ? loadTalkRequestSearch(query)
                        : loadRequestSearch(query);
                    requestSearches.put(key, results);
                    mainHandler.post(() -> session.notifySearchResultChanged(
                        browser, query, results.size(), params));
                    future.set(LibraryResult.ofVoid(params));
                } catch (Exception ignored) {
                    future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO, params));
                }
            });
            return future;
        }

        /**
         * Pages cached results for the key; on a cache miss it runs the search itself and caches
         * it. A talk search makes a new selection id each time it runs.
         */
        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
            MediaLibraryService.MediaLibrarySession session,
            androidx.media3.session.MediaSession.ControllerInfo browser,
            String query,
            int page,
            int pageSize,
            MediaLibraryService.LibraryParams params
        ) {
            boolean talkMode = isNativeTalkModeActive();
            String key = RequestModeRouter.searchKey(query, talkMode);
            if (!requestSearchAvailable()) {
                return Futures.immediateFuture(
                    LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED, params));
            }
            if (key.isEmpty() || page < 0 || pageSize <= 0) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE, params));
            }
            ImmutableList<MediaItem> cached = requestSearches.get(key);
            if (cached != null) {
                return Futures.immediateFuture(
                    LibraryResult.ofItemList(pageItems(cached, page, pageSize), params));
            }
            SettableFuture<LibraryResult<ImmutableList<MediaItem>>> future =
                SettableFuture.create();
            requestIo.execute(() -> {
                try {
                    ImmutableList<MediaItem> results = talkMode
                        ? loadTalkRequestSearch(query)
                        : loadRequestSearch(query);
                    requestSearches.put(key, results);
                    future.set(LibraryResult.ofItemList(
                        pageItems(results, page, pageSize), params));
                } catch (Exception ignored) {
                    future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO, params));
                }
            });
            return future;
        }

        /**
         * Browsing a selection queues it: page 0 makes the queue call and later pages return
         * empty, so paging does not resubmit. Accepted and failed receipts have no children,
         * unknown ids return empty, and the root lists the music and talk entries.
         */
        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibraryService.MediaLibrarySession session, androidx.media3.session.MediaSession.ControllerInfo browser, String parentId, int page, int pageSize, MediaLibraryService.LibraryParams params) {
            if (parentId.startsWith(TALK_REQUEST_MEDIA_ID_PREFIX)) {
                if (page > 0) {
                    return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
                }
                return queueTalkRequestSelection(parentId, params);
            }
            if (parentId.startsWith(TALK_REQUEST_ACCEPTED_ID_PREFIX)) {
                // An accepted topic has no children.
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
            }
            if (parentId.startsWith(REQUEST_MEDIA_ID_PREFIX)) {
                if (page > 0) {
                    return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
                }
                return queueRequestSelection(parentId, params);
            }
            if (parentId.startsWith(REQUEST_ACCEPTED_ID_PREFIX)) {
                // A submitted receipt has no children, so browsing it cannot queue another request.
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
            }
            if (!ROOT_ID.equals(parentId)) {
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
            }
            return Futures.immediateFuture(LibraryResult.ofItemList(androidAutoRootItems(), params));
        }

        /**
         * Looks an id up as the root, the talk or music entry, a stored song or talk selection,
         * then talk and song receipts, mapping accepted ids back to selection ids by prefix swap.
         * Unknown ids get the live item for the current mode.
         */
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibraryService.MediaLibrarySession session, androidx.media3.session.MediaSession.ControllerInfo browser, String mediaId) {
            if (ROOT_ID.equals(mediaId)) return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), null));
            if (TALK_ID.equals(mediaId)) {
                return Futures.immediateFuture(LibraryResult.ofItem(
                    mediaItemForMode(TALK_ID, "Muzz Radio Talk", "Shared talk stream", true), null));
            }
            if (MUSIC_ID.equals(mediaId)) {
                return Futures.immediateFuture(LibraryResult.ofItem(
                    mediaItemForMode(MUSIC_ID, "Muzz Radio Music", "Live station", false), null));
            }
            RequestSelection request = requestSelections.get(mediaId);
            if (request != null) {
                return Futures.immediateFuture(
                    LibraryResult.ofItem(requestResultItem(mediaId, request.result), null));
            }
            TalkRequestSelection talkRequest = talkRequestSelections.get(mediaId);
            if (talkRequest != null) {
                return Futures.immediateFuture(
                    LibraryResult.ofItem(talkRequestResultItem(mediaId, talkRequest.topic), null));
            }
            ImmutableList<MediaItem> talkReceipt = talkRequestReceipts.get(mediaId.replace(
                TALK_REQUEST_ACCEPTED_ID_PREFIX, TALK_REQUEST_MEDIA_ID_PREFIX));
            if (talkReceipt != null && !talkReceipt.isEmpty()) {
                return Futures.immediateFuture(LibraryResult.ofItem(talkReceipt.get(0), null));
            }
            ImmutableList<MediaItem> receipt = requestReceipts.get(
                mediaId.replace(REQUEST_ACCEPTED_ID_PREFIX, REQUEST_MEDIA_ID_PREFIX));
            if (receipt != null && !receipt.isEmpty()) {
                return Futures.immediateFuture(LibraryResult.ofItem(receipt.get(0), null));
            }
            return Futures.immediateFuture(LibraryResult.ofItem(mediaItem(LIVE_ID, currentTitle, currentSubtitle), null));
        }

        /**
         * Stores the mode a browser picked and resets titles to that mode's neutral labels; other
         * ids leave the mode unchanged.
         */
        private MediaItem mediaItemForRequestedMode(List<MediaItem> mediaItems) {
            String requestedId = mediaItems.isEmpty() ? "" : mediaItems.get(0).mediaId;
            if (TALK_ID.equals(requestedId)) {
                setNativeTalkModeActive(true);
                currentTitle = "Muzz Radio Talk";
                currentShow = "Talk Mode";
                currentSubtitle = "Talk Mode";
                currentRobertaFact = "";
                return mediaItemForMode(TALK_ID, currentTitle, currentSubtitle, true);
            }
            if (MUSIC_ID.equals(requestedId)) {
                setNativeTalkModeActive(false);
                currentTitle = "Muzz Radio Live";
                currentShow = "Muzz Radio";
                currentSubtitle = "Live station";
                currentRobertaFact = "";
                // Fetch the real station metadata to replace the neutral label.
                mainHandler.post(() -> refreshStatusOnce());
                return mediaItemForMode(MUSIC_ID, currentTitle, currentSubtitle, false);
            }
            return mediaItem(LIVE_ID, currentTitle, currentSubtitle);
        }
    }
}
