/*
 * Sets up a machine box and checks the install sequence's branches through the root shell log and
 * the files it leaves behind. Termux has an APK but no flag. Brew is flagged, has first_install
 * and is installed as coffeemain. DevBox is flagged with no APK. NetCore and spiral are both
 * flagged with APKs. The test expects Termux to open the installer through a FileProvider URI and
 * get a first_install file, brew and spiral to go through pm install -r, DevBox's flag to be
 * removed with no install, NetCore to be left alone, and the box to record a reboot cause and
 * reboot.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the install sequence's branches on a machine box, ending in a reboot since something was installed. */
@RunWith(RobolectricTestRunner.class)
public class InstallSequenceTest {

    private static final String APPS = "/mnt/sdcard/coffeevending/";

    @Test
    public void installsFlaggedAndMissingAppsOfTheBoxThenReboots() throws Exception {
        Device.reset();
        Device.write(APPS + "boxtype.json", "{\"boxtype\": \"machine\"}");
        Device.write(APPS + "termux/app-debug.apk", "termux apk");
        Device.write(APPS + "brew/app-debug.apk", "brew apk");
        Device.write(APPS + "brew/first_install", "1");
        Device.write(APPS + "brew/need_upgrade", "1");
        Device.write(APPS + "devbox/need_upgrade", "1");
        Device.write(APPS + "netcore/app-debug.apk", "netcore apk");
        Device.write(APPS + "netcore/need_upgrade", "1");
        Device.write(APPS + "spiral/app-debug.apk", "spiral apk");
        Device.write(APPS + "spiral/need_upgrade", "1");
        PackageInfo brew = new PackageInfo();
        brew.packageName = "com.forthvending.coffeemain";
        // The brew folder's app is registered as installed under the package name
        // com.forthvending.coffeemain.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(brew);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The installer intent is read only once this tap has appeared in the log.
        Device.waitForLog("input tap 852 992");
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dialog.getAction());
        // The content URI under the provider's "root" path points to
        // coffeevending/termux/app-debug.apk.
        assertEquals("content://com.example.forthupdater.provider/root/termux/app-debug.apk",
                dialog.getDataString());
        assertEquals("application/vnd.android.package-archive", dialog.getType());
        // Opening the installer for Termux is expected to write "1" into its first_install file.
        assertEquals("1", MainActivity.ReadFile(APPS + "termux/first_install"));

        Device.waitForLog("ran: reboot");
        String log = Device.log();
        assertTrue(log.contains("input tap 860 1004\n"));
        // Termux goes through the installer dialog, not pm install.
        assertFalse(log.contains("pm install -r " + APPS + "termux/app-debug.apk"));
        assertTrue(log.contains("pm install -r " + APPS + "brew/app-debug.apk\n"));
        assertTrue(log.contains("pm install -r " + APPS + "spiral/app-debug.apk\n"));
        // Neither the NetCore nor the DevBox APK path appears anywhere in the log.
        assertFalse(log.contains("netcore/app-debug.apk"));
        assertFalse(log.contains("devbox/app-debug.apk"));
        assertFalse(new File(APPS + "brew/need_upgrade").exists());
        assertFalse(new File(APPS + "devbox/need_upgrade").exists());
        assertFalse(new File(APPS + "spiral/need_upgrade").exists());
        assertTrue("NetCore is not a machine box's app", new File(APPS + "netcore/need_upgrade").exists());
        assertEquals("SYSTEM SHUTDOWN", MainActivity.ReadFile(APPS + "reboot_cause"));
    }
}
