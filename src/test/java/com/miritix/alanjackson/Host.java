package com.miritix.alanjackson;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app under Robolectric: binds the app's services to the screen,
 * delivers the intents that the app starts services with, and lets the main thread run.
 * Background tasks run at once on the thread that starts them.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /** Every started service intent delivered so far, in order. */
    final List<Intent> delivered = new ArrayList<>();
    ActivityController<Audio540941> controller;
    private int startId;

    Host() {
        // Each host starts as a new process would: the support library's one broadcast manager
        // would still hold the receivers of an earlier screen and services, and the cache
        // registry their caches.
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The arrays' tracks play as on a device: assets reach the player as file descriptors,
        // which all play as "asset" here; the remote file and the stream from their URLs.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/audio/remote.ogg"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/stream"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        // The screen binds the player with its START intent; a bind with another intent, as
        // playTrack does before the player is bound, gets the player too.
        AudioService audioService = bind(AudioService.class,
            new Intent("com.miritix.alanjackson.audio.action.START", null, app, AudioService.class));
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audioService.onBind(null));
        // The screen binds the download cache with its START intent.
        bind(AudioCacheService.class,
            new Intent("com.miritix.alanjackson.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Builds the service as Android would and hands its binder to binds with this intent. */
    <T extends Service> T bind(Class<T> serviceClass, Intent bindIntent) {
        T service = Robolectric.buildService(serviceClass, bindIntent).create().get();
        services.put(serviceClass, service);
        IBinder binder = service.onBind(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bindIntent, new ComponentName(app, serviceClass), binder);
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) { return (T) services.get(serviceClass); }

    /** Opens the audio screen as the launcher does, and lets it settle. */
    Audio540941 launch() {
        controller = Robolectric.buildActivity(Audio540941.class).setup();
        run();
        return controller.get();
    }

    /**
     * Delivers every started service intent and lets the main thread run, until nothing is left.
     */
    void run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            deliver(intent);
        }
        throw new IllegalStateException("The app keeps starting services");
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // An IntentService handles each intent on its worker; here it is handled at once.
            Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
                .create().handleIntent().destroy();
            return;
        }
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }
}
