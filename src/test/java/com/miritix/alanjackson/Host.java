package com.miritix.alanjackson;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app under Robolectric: binds the app's services to the screen,
 * delivers the intents that the app starts services with, and lets the main thread run.
 * As on Android, a bind is not a start, and a service that was only bound goes at its last unbind.
 * Background tasks run at once on the thread that starts them.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /** Every started service intent delivered so far, in order. */
    final List<Intent> delivered = new ArrayList<>();
    ActivityController<Audio540941> controller;
    private int startId;
    private final Set<Class<?>> started = new HashSet<>();
    private final Map<Class<?>, Intent> bindIntents = new HashMap<>();

    /**
     * Notes the app's binds and unbinds, which Robolectric records but does not tell apart:
     * it lists each bind's intent among the started services.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binds extends ShadowContextImpl {
        static final Set<Intent> intents = Collections.newSetFromMap(new IdentityHashMap<>());
        static final Map<ServiceConnection, String> connections = new HashMap<>();
        static final Set<String> unbound = new HashSet<>();
        static Host host;

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            intents.add(service);
            connections.put(connection, service.getComponent().getClassName());
            host.create(service.getComponent().getClassName());
            return super.bindService(service, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            unbound.add(connections.remove(connection));
            super.unbindService(connection);
        }
    }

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
        Binds.intents.clear();
        Binds.connections.clear();
        Binds.unbound.clear();
        Binds.host = this;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The arrays' tracks play as on a device: assets reach the player as file descriptors,
        // which all play as "asset" here; the remote file and the stream from their URLs.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/audio/remote.ogg"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/stream"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        // The screen binds the player with its START intent.
        bind(AudioService.class,
            new Intent("com.miritix.alanjackson.audio.action.START", null, app, AudioService.class));
        // The screen binds the download cache with its START intent.
        bind(AudioCacheService.class,
            new Intent("com.miritix.alanjackson.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Builds the service as Android would and hands its binder to binds with this intent. */
    <T extends Service> T bind(Class<T> serviceClass, Intent bindIntent) {
        T service = Robolectric.buildService(serviceClass, bindIntent).create().get();
        services.put(serviceClass, service);
        bindIntents.put(serviceClass, bindIntent);
        IBinder binder = service.onBind(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bindIntent, new ComponentName(app, serviceClass), binder);
        // A bind with another intent, as playTrack does before the player is bound, gets the player.
        if (serviceClass == AudioService.class)
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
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

    /** The menu that a long press on the screen's row opens. */
    ContextMenuBuilder rowMenu(int row) {
        Audio540941 activity = controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Delivers every started service intent and lets the main thread run, until nothing is left.
     */
    void run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            destroyUnbound();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            if (!Binds.intents.remove(intent))
                deliver(intent);
        }
        throw new IllegalStateException("The app keeps starting services");
    }

    /**
     * Destroys each service that was only bound and has lost its last connection.
     */
    private void destroyUnbound() {
        for (Map.Entry<Class<?>, Intent> bound : new ArrayList<>(bindIntents.entrySet())) {
            String name = bound.getKey().getName();
            if (Binds.unbound.remove(name) && !started.contains(bound.getKey())
                    && !Binds.connections.containsValue(name)) {
                Service service = services.get(bound.getKey());
                service.onUnbind(bound.getValue());
                service.onDestroy();
                services.remove(bound.getKey());
            }
        }
    }

    /** Makes a service again when it is bound after it was destroyed. */
    private void create(String className) {
        for (Map.Entry<Class<?>, Intent> bound : new ArrayList<>(bindIntents.entrySet()))
            if (bound.getKey().getName().equals(className) && !services.containsKey(bound.getKey()))
                bind(bound.getKey().asSubclass(Service.class), bound.getValue());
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
        started.add(serviceClass);
        service.onStartCommand(intent, 0, ++startId);
    }
}
