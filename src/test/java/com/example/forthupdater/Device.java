/*
 * A test helper that works on the real paths /mnt/sdcard and /mnt/udisk and on a log file named by
 * the SU_LOG environment variable, where tests read the root shell commands the app ran. It
 * empties storage and the log, writes files, builds gzip tar upgrade packages with an md5sum list,
 * and registers launchable apps with Robolectric's package manager. Its waits idle the main looper
 * and poll a condition with a one-minute limit, dumping the log on timeout.
 */
package com.example.forthupdater;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helper: the device's storage and root shell log, and waiting on what the app shows. */
final class Device {

    /**
     * SU_LOG must be set: Paths.get fails on null, and the class would then fail to load.
     */
    static final Path LOG = Paths.get(System.getenv("SU_LOG"));

    private Device() {}

    /** Empties the device's storage and the root shell's log. */
    static void reset() throws Exception {
        // The shell glob does not match names that start with a dot, so those stay; waitFor makes
        // the deletion finish before the test writes anything.
        new ProcessBuilder("sh", "-c", "rm -rf /mnt/sdcard/* /mnt/udisk/*").inheritIO().start().waitFor();
        // Truncates the log to empty rather than deleting it.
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
        // Creates the parent folders first; the path must have a parent.
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes an upgrade package: a gzip tar of coffeevending/NAME for each name and text given,
     * and coffeevending/md5SumOutput as md5sum writes it, with a wrong sum when md5Right is false.
     */
    static void makePackage(String path, boolean md5Right, String... namesAndTexts) throws Exception {
        new File(path).getParentFile().mkdirs();
        StringBuilder sums = new StringBuilder();
        Set<String> folders = new HashSet<String>();
        // Closing the tar at the end of the try block also finishes the gzip stream, which a
        // complete package needs.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(Paths.get(path))))) {
            // Arguments come in pairs, a name then its text; an odd count throws when the missing
            // text is read.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
                String name = "coffeevending/" + namesAndTexts[i];
                // For "coffeevending/menu/menu.json" the slashes at 13 and 18 give the entries
                // "coffeevending/" and "coffeevending/menu/"; the set makes each folder entry
                // appear only once across all files.
                for (int end = name.indexOf('/'); end > 0; end = name.indexOf('/', end + 1)) {
                    if (folders.add(name.substring(0, end + 1))) {
                        tar.putArchiveEntry(new TarArchiveEntry(name.substring(0, end + 1)));
                        tar.closeArchiveEntry();
                    }
                }
                addEntry(tar, name, data);
                // For a wrong sum it hashes a one-byte array instead of the data, so the listed
                // sum does not match the file's contents.
                byte[] md5 = MessageDigest.getInstance("MD5").digest(md5Right ? data : new byte[1]);
                // %032x pads the positive BigInteger to 32 hex digits, and each line reads "sum
                // ./menu/menu.json", with the path relative to coffeevending.
                sums.append(String.format("%032x", new BigInteger(1, md5))).append("  ./").append(namesAndTexts[i]).append('\n');
            }
            // The sum list is written last, after every file entry.
            addEntry(tar, "coffeevending/md5SumOutput", sums.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void addEntry(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size has to be set before putArchiveEntry writes the header, or writing the data
        // would fail.
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    /** Installs an app with a launcher activity in Robolectric's package manager. */
    static void addLaunchableApp(String packageName) throws Exception {
        // The launcher activity's class name is the package name plus ".Home".
        ComponentName home = new ComponentName(packageName, packageName + ".Home");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without the MAIN/LAUNCHER filter, a launcher query such as SecondActivity's would not
        // find the app.
        pm.addIntentFilterForActivity(home, launcher);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is one minute from the first call.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idles the main looper on each round so that posted UI updates have landed before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true right
            // at the limit still passes.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "\nRoot shell log:\n" + log());
            }
            Thread.sleep(100);
        }
    }

    static void waitForLog(String line) throws InterruptedException {
        // The trailing newline requires the logged command to end exactly there.
        waitFor("root shell: " + line, () -> log().contains(line + "\n"));
    }
}
