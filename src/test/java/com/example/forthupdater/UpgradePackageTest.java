/*
 * Drops an upgrade package at the boot location before MainActivity starts, then checks each
 * outcome. A good package is copied into coffeevending and deleted along with the staging folder.
 * A checksum mismatch is retried and then given up. A file that is no archive is reported and
 * removed. Results are awaited on the install line or in the root-shell log, since they arrive
 * after setup returns.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7 with /mnt/sdcard/coffeevending/upgrade.tar at boot: extracted, checked, copied and removed, or refused. */
@RunWith(RobolectricTestRunner.class)
public class UpgradePackageTest {

    private static final String UPGRADE = "/mnt/sdcard/coffeevending/upgrade.tar";
    private static final String MENU = "/mnt/sdcard/coffeevending/menu/menu.json";

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    private static void waitForInstallLine(Activity activity, String text) throws InterruptedException {
        Device.waitFor(text, () -> Device.text(activity, R.id.command_status2).equals(text));
    }

    @Test
    public void packageAtBootIsCopiedIntoCoffeevendingRemovedThenAppsInstalled() throws Exception {
        Device.makePackage(UPGRADE, true, "menu/menu.json", "{\"menu\": 2}");
        Device.addLaunchableApp("com.forthvending.coffeemain");
        Robolectric.buildActivity(MainActivity.class).setup();

        // The test takes this logged command as the sign that the boot job is past the package
        // step, so the files can be checked.
        Device.waitForLog("pm disable com.android.launcher3");
        assertEquals("{\"menu\": 2}", MainActivity.ReadFile(MENU));
        assertFalse(new File(UPGRADE).exists());
        assertFalse(new File("/mnt/sdcard/upgrade/coffeevending").exists());
    }

    @Test
    public void md5MismatchIsRetriedThenGivenUp() throws Exception {
        Device.makePackage(UPGRADE, false, "menu/menu.json", "{\"menu\": 2}");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitForInstallLine(activity, "Extract file MD5 Over Limit.");
        // Splitting on the marker gives one more piece than there are matches, so subtracting one
        // counts them: four attempts are expected.
        assertEquals(4, MainActivity.ReadFile("/mnt/sdcard/coffeevending/upgrade.log").split("mkdir /mnt/sdcard/upgrade]").length - 1);
        assertFalse(new File(MENU).exists());
    }

    @Test
    public void corruptedPackageIsReportedAndRemoved() throws Exception {
        Device.write(UPGRADE, "not a package");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitForInstallLine(activity, "Extract file failed...\nFile upgrade.tar is corrupted.");
        Device.waitForLog("rm -rf " + UPGRADE);
        assertFalse(new File(UPGRADE).exists());
    }
}
