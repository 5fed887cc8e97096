package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7 with upgrade_full.tar: Termux's pv and tar extract it into /mnt/sdcard, with its progress shown, then it is removed. */
@RunWith(RobolectricTestRunner.class)
public class FullPackageTest {

    @Test
    public void fullPackageIsExtractedByPvAndTarWithProgressThenRemoved() throws Exception {
        Device.reset();
        Device.makePackage("/mnt/udisk/upgrade_full.tar", true, "menu/menu.json", "{\"menu\": 4}");
        // the package comes through a pipe that stays open, so the extraction lasts until its progress has been seen
        String full = "/mnt/sdcard/coffeevending/upgrade_full.tar";
        new File(full).getParentFile().mkdirs();
        // The package path is a FIFO, so the app's pv and tar block on it until the test writes
        // into it.
        new ProcessBuilder("mkfifo", full).start().waitFor();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening a FIFO for writing blocks until a reader opens it, which happens when the
        // extraction starts.
        try (OutputStream pipe = Files.newOutputStream(Paths.get(full))) {
            pipe.write(Files.readAllBytes(Paths.get("/mnt/udisk/upgrade_full.tar")));
            // The pipe stays open until progress such as "Extract file 40%" is shown.
            Device.waitFor("Extract file N%", () -> Device.text(activity, R.id.command_status2).matches("Extract file \\d+%"));
        }

        // pv writes its numeric progress to statustar, and tar reads the stream from stdin.
        Device.waitForLog("/data/data/com.termux/files/usr/bin/pv -fn '" + full + "'"
                + " 2>/mnt/sdcard/statustar | /data/data/com.termux/files/usr/bin/tar xzf - -C /mnt/sdcard/");
        Device.waitForLog("rm '" + full + "'");
        assertFalse(new File(full).exists());
        // The entries begin with coffeevending/, so extracting into /mnt/sdcard puts them in the
        // app folder.
        assertEquals("{\"menu\": 4}", MainActivity.ReadFile("/mnt/sdcard/coffeevending/menu/menu.json"));
    }
}
