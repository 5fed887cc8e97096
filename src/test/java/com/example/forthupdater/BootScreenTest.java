/*
 * Checks MainActivity at boot on the device's real storage paths, in two cases. With empty storage
 * it should report that permission is ready, show and store version 8.6, create the coffeevending
 * folder, keep USB install disabled, send the rotation settings to the root shell and reach the
 * DevBox install state. With a /mnt/sdcard/test1 folder already present it should instead grant
 * storage permissions through the root shell and reboot. Every test starts from Device.reset, so
 * no files or log lines carry over.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the boot screen, with storage that can be written and with storage that can't. */
@RunWith(RobolectricTestRunner.class)
public class BootScreenTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    @Test
    public void bootShowsVersionPreparesStorageAndFollowsTheUpgradeStates() throws Exception {
        // Only create has run at this point, so the status set during creation can be read before
        // start and resume change anything.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertEquals("Permission ready.", Device.text(activity, R.id.command_status2));
        controller.start().resume().visible();

        assertEquals("Version 8.6", Device.text(activity, R.id.buttonStart));
        assertEquals("8.6", MainActivity.ReadFile("/mnt/sdcard/updater_version"));
        assertTrue(new File("/mnt/sdcard/coffeevending").isDirectory());
        assertFalse(activity.findViewById(R.id.buttonUsbInstall).isEnabled());
        assertTrue(Device.log().contains("settings put system accelerometer_rotation 0\n"));
        assertTrue(Device.log().contains("settings put system user_rotation 3\n"));

        // Polls the main looper for up to a minute, since the install state is reached after boot
        // finishes.
        Device.waitFor("DevBox Installing.", () -> Device.text(activity, R.id.command_status).equals("DevBox Installing."));
    }

    @Test
    public void storageThatCannotBeWrittenGrantsItselfPermissionsAndReboots() throws Exception {
        // The folder is created before the activity is built; the test expects this condition to
        // take the unwritable-storage path.
        new File("/mnt/sdcard/test1").mkdirs();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Change permission!", Device.text(activity, R.id.command_status2));
        assertFalse(activity.findViewById(R.id.buttonUsbInstall).isEnabled());
        Device.waitForLog("ran: reboot");
        String log = Device.log();
        assertTrue(log.contains("pm grant com.example.forthupdater android.permission.READ_EXTERNAL_STORAGE\n"));
        assertTrue(log.contains("pm grant com.example.forthupdater android.permission.WRITE_EXTERNAL_STORAGE\n"));
        // The overlay permission must appear in the log before the reboot line.
        assertTrue(log.indexOf("SYSTEM_ALERT_WINDOW") < log.indexOf("ran: reboot"));
    }
}
