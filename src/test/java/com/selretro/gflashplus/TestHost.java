/*
 * Helpers that the Robolectric tests use to start a fresh app process and to drive the main looper
 * while real background threads finish. A fresh process starts the stub web server and resets
 * MainActivity's static splash flag. The library and download helpers then build their component
 * and hand a completion check to the shared wait loop, which alternates real sleeping with
 * advancing the paused looper until that check holds.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selretro.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: a new process, and the main thread run while background work goes on. */
final class TestHost {
    private TestHost() {
    }

    /**
     * A new process: the stub web server runs, and the library shows the splash and loads the
     * samples only on a process's first start (a static that Robolectric keeps between tests).
     */
    static void newProcess(boolean firstStart) {
        StubServer.start();
        ReflectionHelpers.setStaticField(MainActivity.class, "showSplash", firstStart);
    }

    /** Runs the main looper, as the host does, until the condition holds (at most 30 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked before each round, so a condition that already holds returns at
        // once, and one that never holds fails with "timed out" after about 30 s of wall time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads real time to work; idleFor then moves the paused
            // main looper's clock ahead 500 ms so the callbacks they posted, delayed ones
            // included, run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // One last idle runs whatever the final round posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The library started in a new process, once its samples are in. */
    static ActivityController<MainActivity> startLibrary() throws InterruptedException {
        newProcess(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> controller.get().progressDialog == null);
        return controller;
    }

    /** Starts the download service with the intent as the host does and waits until it has stopped itself. */
    static void runService(Intent intent) throws InterruptedException {
        // Fails early if the intent targets another component; an intent with no component throws
        // NullPointerException here.
        assertEquals(DownloadIntentService.class.getName(), intent.getComponent().getClassName());
        ServiceController<DownloadIntentService> service =
                Robolectric.buildService(DownloadIntentService.class, intent).create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
