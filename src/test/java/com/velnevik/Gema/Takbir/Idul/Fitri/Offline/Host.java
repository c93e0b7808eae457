/*
 * Creates each service at most once, so an intent delivered to a service and the test's own lookup
 * of it reach the same object. Started-service intents that Robolectric records are drained in a
 * loop until none are left. Each intent is dispatched by hand, and the main looper is idled after
 * each one. runUntil repeats this while background threads finish.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric: it starts the services the app starts,
 * one instance of each, binds AudioService, mounts storage and gives every track 3 seconds of
 * media.
 */
public class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class; filled lazily by service().
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioService audioService = service(AudioService.class);
        // Binding to AudioService returns this instance's binder, so an activity that binds and a
        // test that calls service(AudioService.class) share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // create() runs onCreate only the first time a class is asked for.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Runs the main thread and every started service until nothing is left to do. */
    void run() {
        ShadowLooper.idleMainLooper();
        // Handling an intent can start more services, so the queue is read again after each one
        // until it is empty.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so it is called reflectively and runs on this
                    // thread instead of the IntentService worker, which keeps the run in order.
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
                else {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            catch (ReflectiveOperationException e) {
                // A missing class or method is rethrown unchecked, so tests need not declare it.
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs until the condition holds, for work on background threads; 5 seconds at most. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 passes of 10 ms give the 5 second limit; a timeout does not fail, it only stops
        // waiting.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        // One last pass runs work queued by whatever made the condition true.
        run();
    }
}
