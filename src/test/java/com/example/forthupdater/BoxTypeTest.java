/*
 * For each content of boxtype.json, appsTakenFor flags every app for upgrade, boots MainActivity
 * and reads from the root shell log which need_upgrade files were removed; those are the apps the
 * box type takes. A kiosk takes every app except brew and starts nothing. A machine box takes
 * MACHINE and starts coffeemain, and a monitor takes a smaller set. An unknown type, broken JSON
 * and no file at all each fall back to MACHINE. Device.reset clears files and the log between
 * calls, but started intents pile up on the application's shadow, so the last loop reads the ones
 * left over.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: boxtype.json decides which apps the install sequence takes; machine when unknown, broken or missing. */
@RunWith(RobolectricTestRunner.class)
public class BoxTypeTest {

    /**
     * The result keeps this order, and the assertEquals checks compare lists, so the expected
     * lists must follow this order too.
     */
    private static final List<String> APPS = Arrays.asList("termux", "netcore", "devbox", "wdt", "engine", "cam",
            "ssh", "idcard", "spiral", "taoslave", "taomaster", "usb_serial", "brew");
    /**
     * The subset that a machine box takes, written in APPS order.
     */
    private static final List<String> MACHINE = Arrays.asList("termux", "devbox", "wdt", "cam", "ssh", "idcard",
            "spiral", "taoslave", "usb_serial", "brew");

    private MainActivity activity;

    /** Flags every app for upgrade, boots, and gives the apps whose flag the sequence took. */
    private List<String> appsTakenFor(String boxtypeJson) throws Exception {
        Device.reset();
        if (boxtypeJson != null) {
            Device.write("/mnt/sdcard/coffeevending/boxtype.json", boxtypeJson);
        }
        for (String app : APPS) {
            Device.write("/mnt/sdcard/coffeevending/" + app + "/need_upgrade", "1");
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Disabling the launcher marks the point where the sequence is done with the flags, so the
        // log is read only after it appears.
        Device.waitForLog("pm disable com.android.launcher3");
        List<String> taken = new ArrayList<String>();
        for (String app : APPS) {
            // The trailing newline makes the rm command for that flag match only as a whole line.
            if (Device.log().contains("rm /mnt/sdcard/coffeevending/" + app + "/need_upgrade\n")) {
                taken.add(app);
            }
        }
        return taken;
    }

    @Test
    public void boxTypeChoosesTheAppsToInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered so that box types which start coffeemain find a launchable app.
        Device.addLaunchableApp("com.forthvending.coffeemain");

        List<String> kiosk = new ArrayList<String>(APPS);
        kiosk.remove("brew");
        assertEquals(kiosk, appsTakenFor("{\"boxtype\": \"kiosk\"}"));
        // A kiosk leaves no started activity on the application.
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals(MACHINE, appsTakenFor("{\"boxtype\": \"machine\"}"));
        assertEquals("com.forthvending.coffeemain", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // After starting coffeemain, the updater is expected to close itself.
        Device.waitFor("the updater closing", activity::isFinishing);

        assertEquals(Arrays.asList("termux", "wdt", "cam", "ssh", "idcard", "taoslave", "usb_serial"),
                appsTakenFor("{\"boxtype\": \"monitor\"}"));
        assertEquals(MACHINE, appsTakenFor("{\"boxtype\": \"coffee\"}"));
        assertEquals(MACHINE, appsTakenFor("{\"boxtype\": "));
        assertEquals(MACHINE, appsTakenFor(null));
        // Reads the next three recorded starts and expects each to open coffeemain.
        for (int box = 0; box < 3; box++) {
            assertEquals("com.forthvending.coffeemain", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        }
    }
}
