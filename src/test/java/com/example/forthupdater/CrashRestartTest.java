/*
 * Throws from a worker thread after MainActivity is set up, then checks the restart intent that
 * MyExceptionHandler builds: it targets MainActivity, carries the crash extra, and leaves the old
 * activity finishing. Building MainActivity from that intent must then show the restart toast.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 11: an uncaught exception restarts MainActivity, which says so. */
@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {

    @Test
    public void uncaughtExceptionRestartsMainActivityWithCrashExtra() throws Exception {
        Device.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Thread crashing = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("crash in a worker");
            }
        });
        crashing.start();
        // Joining waits until the handler has run on the worker thread before its intent is read.
        crashing.join();

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("crash", false));
        assertTrue(activity.isFinishing());

        Robolectric.buildActivity(MainActivity.class, restart).setup();
        // The text must match exactly, including the two trailing spaces.
        assertEquals("App restarted after crash  ", ShadowToast.getTextOfLatestToast());
    }
}
