package com.example.forthupdater;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Test helper: the device's storage and root shell log, and waiting on what the app shows. */
final class Device {

    static final Path LOG = Paths.get(System.getenv("SU_LOG"));

    private Device() {}

    /** Empties the device's storage and the root shell's log. */
    static void reset() throws Exception {
        new ProcessBuilder("sh", "-c", "rm -rf /mnt/sdcard/* /mnt/udisk/*").inheritIO().start().waitFor();
        Files.write(LOG, new byte[0]);
    }

    static String log() {
        try {
            return new String(Files.readAllBytes(LOG), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    static void write(String path, String text) throws IOException {
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "\nRoot shell log:\n" + log());
            }
            Thread.sleep(100);
        }
    }

    static void waitForLog(String line) throws InterruptedException {
        waitFor("root shell: " + line, () -> log().contains(line + "\n"));
    }
}
