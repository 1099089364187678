/*
 * Stands in for the Android runtime around AudioCacheService in Robolectric tests. The constructor
 * registers a local receiver for the service's actions, then creates and starts the service and
 * takes the live instance from its binder. After that, send and open drive the service, and
 * runServices runs any services it started. The receiver fills the shared broadcasts list, which
 * actions and last read and open clears.
 */
package com.dorrano.embutikizi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and AudioCacheServiceExample: creates and starts
 * AudioCacheService, binds it, records (and may print) its local broadcasts, and runs the
 * services that the code starts, one after the other, with the main looper.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    PrintStream out;
    /**
     * Start ids must differ per command: the constructor uses 1 and send pre-increments, so later
     * intents get 2, 3 and so on.
     */
    private int startId = 1;

    @SuppressWarnings("unchecked")
    Host() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ALREADY_CACHED, AudioCacheService.ACTION_LOADED,
                AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_CANCELLED, AudioCacheService.ACTION_ERROR,
                AudioCacheService.ACTION_STATUS_CHANGE}) {
            filter.addAction(action);
        }
        // A filter with no categories would reject intents that carry CATEGORY_DEFAULT, so adding
        // it lets those match as well as uncategorised ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Printing happens only when a test sets out; recording happens either way.
                if (out != null) {
                    out.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START))
                .create().startCommand(0, startId);
        // The unchecked cast assumes onBind returns a ServiceBinder, since the harness needs the
        // service object itself rather than an IBinder.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /** Delivers a startService intent to AudioCacheService. */
    void send(Intent intent) {
        // withIntent swaps the intent on the same controller, so the already created service
        // instance receives it.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Opens a cache file with switchTo, runs its load and forgets the broadcasts. */
    void open(String filename) {
        service.switchTo(filename, false);
        // The load runs in services started by switchTo, so they are run here; clearing afterwards
        // keeps the load's broadcasts out of later checks.
        runServices();
        broadcasts.clear();
    }

    /** The map in the app's private cache file of that name. */
    AudioCacheMap readCacheFile(String filename) throws java.io.IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.readFrom(app.getFileStreamPath(filename));
        return map;
    }

    /** Runs each service that the code started, and the main looper, until nothing is left. */
    void runServices() {
        idle();
        Intent next;
        // getNextStartedService removes each intent it returns, so a service started during an
        // earlier run is picked up in a later pass, and the loop ends once none are queued.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> started = start(next);
            // Each service must call stopSelf before it is destroyed, or await fails with a
            // timeout.
            await(() -> shadowOf(started.get()).isStoppedBySelf());
            started.destroy();
            idle();
        }
    }

    ServiceController<? extends Service> start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Every service here is newly built, so start id 1 is never reused within one
            // instance.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds, for ten seconds at the most. */
    void await(BooleanSupplier done) {
        // The condition is polled every 5 ms with the looper idled in between, so work posted to
        // the main thread keeps running.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts: " + actions());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions broadcast so far, without the AudioCache.broadcast. prefix. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // An action like x.y.SAVED becomes SAVED; with no dot, lastIndexOf gives -1 and the
            // whole action is kept.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** The last broadcast of that action (given without prefix), or null. */
    Intent last(String action) {
        Intent result = null;
        for (Intent intent : broadcasts) {
            // The leading dot keeps SAVED from matching an action ending in UNSAVED, and later
            // matches overwrite earlier ones, so the newest wins.
            if (intent.getAction().endsWith("." + action)) {
                result = intent;
            }
        }
        return result;
    }
}
