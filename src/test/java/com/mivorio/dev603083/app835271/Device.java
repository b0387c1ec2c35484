package com.mivorio.dev603083.app835271;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part in tests: it runs the app's long-lived services, hands them to whoever binds,
 * and runs the services the app starts, one request after another.
 */
class Device {
    /**
     * Robolectric gives each test a new application; the services built here run against this one.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService player;

    /** Runs the two bound services as the system would. */
    Device() {
        // This comes before the services are built, so they get a new broadcast manager rather
        // than the one tied to the previous test's application.
        freshProcess();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache is bound with no action or with its START action; any other bind is the player's.
        for (String action : new String[] {null, AudioCacheService.ACTION_START}) {
            // A bind is matched on action and component together, so each action the cache is
            // bound with needs its own entry.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), new LocalBinder<>(cache));
        }
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new LocalBinder<>(player));
        // Delivers whatever the two services started while being created.
        run();
    }

    /**
     * A new process for each test: Robolectric gives each test a new application but keeps the
     * libraries' singletons, so the broadcast manager and the cache indexes are dropped here.
     */
    static void freshProcess() {
        try {
            // This is the library's private static singleton field. If it is renamed, every test
            // fails here instead of running on the previous test's manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Cleared before any service is created, so no test sees another test's cache entries.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast39961_cache.dat", null);
    }

    /** Delivers what was started until nothing more comes; workers answer from their threads. */
    void run() {
        drain(app, this);
    }

    /**
     * With a null device, start requests to the two long-lived services are dropped, and only
     * other started services are run.
     */
    static void drain(Application app, Device device) {
        // The loop stops only after 20 empty polls in a row, 10 ms apart, which is about 200 ms of
        // quiet. Each delivered intent sets the count back to 0. There is no upper bound, so
        // services that keep starting one another keep this running.
        for (int quiet = 0; quiet < 20; ) {
            // This idles the main looper first, so answers that worker threads posted run and can
            // start further services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                quiet++;
                sleep(10);
                continue;
            }
            quiet = 0;
            String type = next.getComponent().getClassName();
            // The long-lived services are never built again here. A new instance would hold state
            // apart from device.cache and device.player.
            if (type.endsWith(".AudioCacheService") || type.endsWith(".AudioService")) {
                // A bind shows here too, with no action: that is no start request.
                if (device != null && next.getAction() != null) {
                    (type.endsWith(".AudioService") ? device.player : device.cache).onStartCommand(next, 0, 1);
                }
                continue;
            }
            try {
                // Any other started service gets a new instance per request, and its
                // onHandleIntent runs on this thread, so requests run one after another. The
                // method must be declared on that class itself, because getDeclaredMethod does not
                // search superclasses.
                Class<?> serviceClass = Class.forName(type);
                Service started = (Service) Robolectric.buildService(serviceClass.asSubclass(Service.class), next).create().get();
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(started, next);
            } catch (Exception e) {
                // This covers a failure inside onHandleIntent too, which arrives wrapped by
                // invoke.
                throw new AssertionError(e);
            }
        }
    }

    /** A screen's connection to a service, to tell it what the system tells it. */
    static ServiceConnection connection(Object screen, String name) throws ReflectiveOperationException {
        // The field must be declared on the screen's own class, because superclasses are not
        // searched.
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (ServiceConnection) field.get(screen);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
