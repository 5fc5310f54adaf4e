/*
 * Drives the app's activity under Robolectric as a device would. It binds the activity to a cache
 * service it creates itself, runs the main looper in frame-sized steps, and hands each started
 * service intent to a single instance of that service. service, launch and runUntil share the
 * controller map, so every intent reaches the same instance the activity is bound to, and stop
 * destroys them all. The start test launches the app, waits for the track list, prints its entries
 * and saves a rendering of the window to target/screenshot.png.
 */
package com.quaveza.bestsoundeffects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's start: Robolectric hosts Audio499724 as Android would, while stubs/SoundServer.java
 * serves the playlist's sounds. Run with `mvn -B -ntp -q test -Dtest=AppHost` (its name keeps it out of
 * the test command). The tests use its host part too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated calls and intents all reach the same instance.
     */
    final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Every launched activity, kept so that stop can destroy them all; launch returns the newest
     * one.
     */
    final List<ActivityController<?>> activities = new ArrayList<>();

    /** The service of this class: one instance, created on its first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // computeIfAbsent builds and creates a service only on the first call for its class; later
        // calls return the same instance, so state set while handling one intent is seen by the
        // next.
        return (T) services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    /** Launches the activity with the cache service's binder handed to its bind. */
    Audio499724 launch() {
        // Robolectric does not start a bound service itself, so the binder of this host's own
        // AudioCacheService instance is registered before setup, ready whenever the activity
        // binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
        // setup runs the activity through create, start and resume and makes it visible, so its
        // views get laid out.
        activities.add(Robolectric.buildActivity(Audio499724.class).setup());
        return (Audio499724) activities.get(activities.size() - 1).get();
    }

    /** Destroys the activities and services, whose receivers would outlive the test. */
    void stop() {
        // Activities are destroyed before the services they may be bound to.
        activities.forEach(ActivityController::destroy);
        services.values().forEach(ServiceController::destroy);
    }

    /**
     * Runs posted work and every started service's intents until done holds or the time is up;
     * an IntentService handles each intent in turn, as its worker thread would.
     */
    boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        // The deadline is wall-clock time, while looper work is idled rather than waited for in
        // real time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // a frame's time, so that layout passes run as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Intent next = shadowOf(app).getNextStartedService();
            // Robolectric records the activity's bind among the started services: it is no start.
            if (next != null && next.filterEquals(new Intent(app, AudioCacheService.class)))
                continue;
            if (next != null) {
                // The intent's component names the service class, and service() yields the one
                // shared instance, creating it if this is its first intent.
                Class<?> serviceClass = Class.forName(next.getComponent().getClassName());
                Service service = service(serviceClass.asSubclass(Service.class));
                if (service instanceof IntentService) {
                    // getDeclaredMethod does not search superclasses, so the service class itself
                    // must declare onHandleIntent. It is protected, so it is invoked through
                    // reflection on this thread, one intent at a time in start order.
                    Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service, next);
                } else {
                    // Every intent for a service that is not an IntentService gets no flags and
                    // start id 1.
                    service.onStartCommand(next, 0, 1);
                }
                // Looping back without testing done drains every queued intent, and the looper
                // work it posts, before done is checked.
                continue;
            }
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            // The short sleep lets work on other threads move on between rounds.
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        Audio499724 activity = launch();
        ListView trackList = activity.findViewById(R.id.track_list);
        // The result is not checked; a list still empty after 10 s is printed and captured as it
        // is.
        runUntil(() -> trackList.getCount() > 0, 10000);
        for (int i = 0; i < trackList.getCount(); i++)
            System.out.println("Track: " + trackList.getItemAtPosition(i));
        View screen = activity.getWindow().getDecorView();
        // The decor view was laid out by setup and runUntil, so its size is the window's. NATIVE
        // graphics mode makes drawing into the bitmap produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
