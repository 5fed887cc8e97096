package com.example.forthupdater;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7 with upgrade_full.tar: Termux's pv and tar extract it into /mnt/sdcard, with its progress shown. */
@RunWith(RobolectricTestRunner.class)
public class FullPackageTest {

    @Test
    public void fullPackageIsExtractedByPvAndTarWithProgress() throws Exception {
        Device.reset();
        // a large package of noise keeps pv and tar busy long enough for the 400 ms status line to see them
        byte[] noise = new byte[20000000];
        new Random(1).nextBytes(noise);
        Device.makePackage("/mnt/sdcard/coffeevending/upgrade_full.tar", true, "menu/menu.json", "{\"menu\": 4}",
                "noise.bin", new String(noise, StandardCharsets.ISO_8859_1));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Device.waitFor("Extract file N%", () -> Device.text(activity, R.id.command_status2).matches("Extract file \\d+%"));
        Device.waitForLog("/data/data/com.termux/files/usr/bin/pv -fn '/mnt/sdcard/coffeevending/upgrade_full.tar'"
                + " 2>/mnt/sdcard/statustar | /data/data/com.termux/files/usr/bin/tar xzf - -C /mnt/sdcard/");
        assertEquals("{\"menu\": 4}", MainActivity.ReadFile("/mnt/sdcard/coffeevending/menu/menu.json"));
    }
}
