package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app in Robolectric, and no more: it makes each service once,
 * registers what AudioCacheService's onBind returns for binding, hands each started intent to its
 * service's onStartCommand (an IntentService works it off on its own worker thread, which is
 * waited for), and gives MediaPlayer media info for every data source.
 */
public final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public Host() {
        // Every data source reports a 1000 ms duration and no preparation delay, so prepare and
        // playback work without real media.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created before any run, so a bind gets the binder of the same instance that later
        // receives start commands.
        Service cacheService = service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(new Intent(app, AudioCacheService.class)));
    }

    /** The one instance of a service class, made and created when first needed. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        // One instance per class name. Later starts reuse it and are not created again.
        return (T) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Hands every started intent to its service, until none is left and the main looper is idle. */
    public void run() {
        while (true) {
            // Idling first lets work posted on the main thread start services before the queue is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records a bind as a start too; binding starts no command.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                continue;
            }
            Service service = service(intent.getComponent().getClassName());
            // startId counts up from 1 over every intent handed on.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // onStartCommand only queues work on the IntentService's own looper. Idling it
                // here finishes the request, and its broadcasts, before the next intent.
                shadowOf(workerLooper((IntentService) service)).idle();
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // Reads IntentService's private looper field by name, and throws IllegalStateException
            // if the platform class has no such field.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
