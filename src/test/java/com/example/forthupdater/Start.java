/*
 * Runs MainActivity under Robolectric for a set number of seconds. It echoes each change of the
 * two status lines and each new line of the root-shell log named by SU_LOG. main hands the run
 * time over in a system property because JUnitCore builds the test class itself, and it exits with
 * 0 only if the run passed.
 */
package com.example.forthupdater;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity in Robolectric as Android would, and prints what the screen and the root shell show. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "20");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Path log = Paths.get(System.getenv("SU_LOG"));
        // Deleting the old log first keeps lines from earlier runs out of the echo.
        Files.deleteIfExists(log);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.command_status);
        TextView install = (TextView) activity.findViewById(R.id.command_status2);
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("start.seconds"));
        String shown = "";
        // Counts the lines already echoed. The log is reread whole on each pass and printing
        // resumes at this index, so each line shows once.
        int logged = 0;
        while (System.currentTimeMillis() < end) {
            // Runs work posted to the main thread, so text set by handlers is on the views before
            // they are read.
            shadowOf(Looper.getMainLooper()).idle();
            String now = "screen: " + status.getText() + " | " + install.getText();
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
            if (Files.exists(log)) {
                String[] lines = new String(Files.readAllBytes(log), StandardCharsets.UTF_8).split("\n");
                for (; logged < lines.length; logged++) {
                    System.out.println("root shell: " + lines[logged]);
                }
            }
            Thread.sleep(100);
        }
    }
}
