/*
 * Writes upgrade_2.tar into coffeevending after MainActivity is running, then waits until the
 * package's menu file appears and the root shell has removed the tar.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7 with upgrade_2.tar from NetCore: taken once its size stops changing, then removed. */
@RunWith(RobolectricTestRunner.class)
public class NetCorePackageTest {

    @Test
    public void upgrade2IsTakenOnceItsSizeIsStableAndRemoved() throws Exception {
        Device.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Written only after setup, so the package shows up while the app is already running.
        Device.makePackage("/mnt/sdcard/coffeevending/upgrade_2.tar", true, "menu/menu.json", "{\"menu\": 3}");

        // Waits up to a minute, which gives time for the file size to settle before extraction.
        Device.waitFor("the package's files", () -> new File("/mnt/sdcard/coffeevending/menu/menu.json").exists());
        Device.waitForLog("rm '/mnt/sdcard/coffeevending/upgrade_2.tar'");
        assertFalse(new File("/mnt/sdcard/coffeevending/upgrade_2.tar").exists());
    }
}
