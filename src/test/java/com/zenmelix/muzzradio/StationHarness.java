package com.zenmelix.muzzradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import station.StandInStation;

/** Does the host's part for tests: the stand-in station, the service as Android runs it, a car browser. */
final class StationHarness {
    static final String TOKEN = "SECRET";
    final StandInStation station;
    final String stationUrl;
    ServiceController<MuzzRadioService> controller;
    MuzzRadioService service;
    private int startId;
    /** Real milliseconds slept per 50 ms step of the looper's clock; the host runs at real speed. */
    static long realMsPerStep = 10;

    final List<String> sessionEvents = new ArrayList<>();

    StationHarness() throws Exception {
        this(new StandInStation(0, TOKEN, Path.of("stubs/catalogue.tsv")));
    }

    StationHarness(StandInStation station) {
        this.station = station;
        stationUrl = station == null ? "" : "http://127.0.0.1:" + station.port() + "/?token=" + TOKEN;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void saveStationUrl(String url) {
        app().getSharedPreferences("muzz_radio", Context.MODE_PRIVATE).edit().putString("station_url", url).commit();
    }

    MuzzRadioService createService() {
        controller = Robolectric.buildService(MuzzRadioService.class);
        service = controller.create().get();
        return service;
    }

    void start(String action) {
        start(new Intent(app(), MuzzRadioService.class).setAction(action));
    }

    void start(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        idle(50);
    }

    /** Delivers the service starts that the app asked for, as the system does. */
    void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) start(intent);
    }

    MediaBrowser connectBrowser() throws Exception {
        ComponentName component = new ComponentName(app(), MuzzRadioService.class);
        IBinder binder = service.onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(component));
        shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
        return await(new MediaBrowser.Builder(app(), new SessionToken(app(), component)).buildAsync());
    }

    /** Plays the system's part for the service's platform session: a voice play-from-search. */
    void playFromSearch(String query) throws Exception {
        MediaSession session = ReflectionHelpers.getField(service, "notificationSession");
        Object binder = ReflectionHelpers.getField(session, "mBinder");
        if (!Proxy.isProxyClass(binder.getClass()) || !(Proxy.getInvocationHandler(binder) instanceof EventRecorder)) {
            ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(binder.getClass().getClassLoader(),
                binder.getClass().getInterfaces(), new EventRecorder(binder)));
        }
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        callbacks.getClass().getMethod("onPlayFromSearch", String.class, int.class, int.class, String.class, Bundle.class)
            .invoke(callbacks, "com.google.android.projection.gearhead", 1, 1, query, new Bundle());
    }

    /** Records the session events that the system would hand to controllers. */
    private final class EventRecorder implements InvocationHandler {
        private final Object system;

        EventRecorder(Object system) {
            this.system = system;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("sendEvent".equals(method.getName())) {
                Bundle data = (Bundle) args[1];
                synchronized (sessionEvents) {
                    sessionEvents.add(args[0] + " title=" + data.getString("title") + " position=" + data.getInt("position"));
                }
                return null;
            }
            return method.invoke(system, args);
        }
    }

    static <T> T await(ListenableFuture<T> future) throws Exception {
        waitFor(future::isDone, 20_000);
        return future.get();
    }

    /** Runs the main looper for ms of its clock, in small steps, letting real threads work between them. */
    static void idle(long ms) {
        for (long done = 0; done < ms; done += 50) step();
    }

    /** Runs the main looper until the condition holds, for at most maxMs of real time. */
    static boolean waitFor(BooleanSupplier condition, long maxMs) {
        for (long end = System.currentTimeMillis() + maxMs; System.currentTimeMillis() < end; step()) {
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(realMsPerStep);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    static Notification notification() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4201);
    }

    static String notificationText() {
        Notification n = notification();
        if (n == null) return "";
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static String actionLabels() {
        Notification n = notification();
        StringBuilder out = new StringBuilder();
        if (n != null && n.actions != null) {
            for (Notification.Action action : n.actions) out.append(out.length() == 0 ? "" : ",").append(action.title);
        }
        return out.toString();
    }

    static boolean logHas(StandInStation station, String part) {
        return station.log().stream().anyMatch(line -> line.contains(part));
    }

    static long logCount(StandInStation station, String part) {
        return station.log().stream().filter(line -> line.contains(part)).count();
    }

    static String state(Player player) {
        return player.isPlaying() ? "playing" : new String[] {"", "idle", "buffering", "ready", "ended"}[player.getPlaybackState()];
    }

    void close() {
        if (controller != null && service != null) controller.destroy();
        if (station != null) station.stop();
    }
}
