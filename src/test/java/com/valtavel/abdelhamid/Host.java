/*
 * Runs AudioCacheService inside Robolectric and collects everything it sends into the shared
 * events list, both through the local broadcast receiver and through send when a service is
 * started. start must come first, because it sets controller, which send, bind and run all use.
 * send either delivers a command to AudioCacheService or builds and starts another service, which
 * is tracked in helpers. run repeatedly advances the main looper and passes each service the code
 * started to send. It returns only once helpers, new events and the AsyncTask pool have all stayed
 * idle for a while.
 */
package com.valtavel.abdelhamid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the host's part, as Android would, for the start and for the tests: it creates
 * AudioCacheService, hands it intents, starts each service that the code starts in its class, runs
 * the loopers until the work is done and records every local broadcast. The start:
 * mvn -q test -Dtest=Host -Dintents="URI ... [run] URI ..." with intents in Intent.toUri form; an
 * intent with no component goes to AudioCacheService, and the word run waits for the work so far.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Every sender is combined with every event, so the filter holds 5 × 11 = 55 actions.
     */
    private static final String[] SENDERS = {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"};
    private static final String[] EVENTS = {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"};

    /** The broadcasts heard and the services started, in order: a started service's intent has a component. */
    final List<Intent> events = new ArrayList<>();
    /**
     * These are the other started services. They stay here until they stop themselves, and while
     * any remain, run does not count as quiet.
     */
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    private boolean print;
    /**
     * This goes up with each command to AudioCacheService, so the first command gets id 1. Helpers
     * always get 1 because each one is a new instance.
     */
    private int startId;

    @Test
    public void main() throws Exception {
        print = true;
        start();
        for (String word : System.getProperty("intents", "").trim().split("\\s+")) {
            if (word.equals("run")) {
                run();
            } else if (!word.isEmpty()) {
                send(Intent.parseUri(word, Intent.URI_INTENT_SCHEME));
            }
        }
        run();
        // The last run after destroy catches any work or broadcasts that onDestroy sets off.
        controller.destroy();
        run();
    }

    AudioCacheService start() throws ReflectiveOperationException {
        // a new process: no broadcast manager left from an earlier run in this JVM
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        // Broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : SENDERS) {
            for (String event : EVENTS) {
                filter.addAction("com.example.audioapp." + sender + ".broadcast." + event);
            }
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                record(intent);
            }
        }, filter);
        // create runs onCreate only. Each command comes later through send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    AudioCacheInterface bind() {
        // The cast fails unless onBind returns a ServiceBinder whose service implements
        // AudioCacheInterface.
        return (AudioCacheInterface) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
    }

    void send(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null || intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
            // The intent is copied before it is handed over, so the controller never holds the
            // caller's object.
            controller.withIntent(new Intent(intent)).startCommand(0, ++startId);
        } else {
            // The start is recorded before the service is created, so it comes before anything
            // that service broadcasts.
            record(intent);
            // A class that cannot be found or is not a Service throws here, which stops run.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            helpers.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }

    /** Runs the main looper, starts what the code started and ends what stopped itself, until all is quiet. */
    void run() throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            int seen = events.size();
            // This moves the scheduler clock forward 5 ms and runs the main-looper tasks that fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));  // the clock goes on as it does on a device
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                send(next);
            }
            for (Iterator<ServiceController<? extends Service>> it = helpers.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> helper = it.next();
                if (shadowOf(helper.get()).isStoppedBySelf()) {
                    helper.destroy();
                    it.remove();
                }
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Any pending activity resets the quiet clock. With nothing running, run returns after
            // just over 100 ms, about twenty 5 ms cycles.
            if (!helpers.isEmpty() || events.size() > seen || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 100) {
                return;
            }
            Thread.sleep(5);
        }
        // Reaching this means activity kept resetting the quiet clock for the whole minute.
        throw new AssertionError("the work did not end within a minute");
    }

    private void record(Intent intent) {
        events.add(intent);
        if (print) {
            StringBuilder line = new StringBuilder(intent.getComponent() != null
                    ? "start " + intent.getComponent().getShortClassName() : intent.getAction());
            Bundle extras = intent.getExtras();
            // An intent with no extras prints only its action or service name.
            for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                // The shared extra prefix is removed from each key to keep the printed line short.
                line.append(' ').append(key.replace("com.example.audioapp.extra.", "")).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }

    /** The events with this action; for a started service, the class's simple name. */
    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent event : events) {
            String name = event.getComponent() != null ? event.getComponent().getClassName() : event.getAction();
            // The leading dot keeps whole-name matching, so LOADED does not match an action ending
            // in DOWNLOADED.
            if (name.endsWith("." + action)) {
                found.add(event);
            }
        }
        return found;
    }
}
