package com.syridex.hikayate;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app under Robolectric, and no more: builds the launcher activity,
 * delivers the intents the app starts services with to one instance of each service class, hands
 * bound services their real binders and plays the device's media decoder.
 */
final class AndroidHost {
    /** Length the stand-in decoder gives every story. */
    static final int MEDIA_DURATION_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** One running instance per service class, as Android keeps it. */
    private final Map<String, Service> services = new HashMap<>();
    /** Bind intents; Robolectric records them as started too, and Android doesn't start them. */
    private final Intent[] binds = {
            new Intent(app, AudioCacheService.class),
            new Intent("com.syridex.hikayate.AudioCache.action.START", null, app, AudioCacheService.class),
            new Intent("com.syridex.hikayate.audio.action.START", null, app, AudioService.class) };

    AndroidHost() {
        newProcess();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        // the intents the app binds with; any other goes to AudioService, bound with PLAY too
        IBinder audio = null;
        for (Intent intent : binds) {
            audio = service(intent.getComponent().getClassName()).onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), audio);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(binds[2].getComponent(), audio);
    }

    /**
     * Starts as a new process would: no cache maps or broadcast receivers of an earlier test's
     * services, which Robolectric keeps in statics.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);  // the device's storage
    }

    /** @return the app's local broadcasts of these actions (default category), collected in order as they come */
    static List<Intent> localBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** @return the running instance of the named service class, created on first use. */
    @SuppressWarnings("unchecked")
    Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                service = Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Starts Audio606100 as the launcher does and lets it settle. */
    ActivityController<Audio606100> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio606100> controller =
                Robolectric.buildActivity(Audio606100.class, launcher).setup();
        settle();
        return controller;
    }

    /**
     * Delivers every started service intent and runs the main looper and the background threads
     * until nothing is left to do, for at most a few seconds.
     */
    void settle() {
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while ((quiet < 6) && (System.currentTimeMillis() < end)) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if ((intent.getComponent() != null) && !isBind(intent)) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(50);  // worker threads of IntentServices and AsyncTasks
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Moves the main looper's clock on, as playback time passes, then settles. */
    void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }
}
