/*
 * Picks packages whose names mark them as recovery or backup through the rk3288_hurr file dialog.
 * It expects recovery.tar to be copied to the sdcard root just once, and backup_BT.tar to be
 * unpacked into the sdcard before a reboot.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Job 7 with a package picked from USB whose name says what it is: recovery, or a back-up. */
@RunWith(RobolectricTestRunner.class)
public class UsbPackageNamesTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
        // Every test here needs the in-app dialog, so the board is set before any activity starts.
        ShadowBuild.setBoard("rk3288_hurr");
    }

    private static void pick(String name) {
        UsbInstallTest.startInHiddenUsbMode().findViewById(R.id.buttonUsbInstall).performClick();
        UsbInstallTest.clickItem("udisk");
        UsbInstallTest.clickItem(name);
    }

    @Test
    public void recoveryIsCopiedToSdcard() throws Exception {
        Device.write("/mnt/udisk/recovery.tar", "recovery image");
        pick("recovery.tar");

        Device.waitForLog("cp '/mnt/udisk/recovery.tar' /mnt/sdcard/");
        Thread.sleep(2000); // the command loop goes round every half second
        assertEquals("recovery image", MainActivity.ReadFile("/mnt/sdcard/recovery.tar"));
        String copy = "cp '/mnt/udisk/recovery.tar' /mnt/sdcard/\n";
        // Equal first and last positions mean the copy command was logged only once over the wait.
        assertEquals("copied once", Device.log().indexOf(copy), Device.log().lastIndexOf(copy));
    }

    @Test
    public void backupIsExtractedIntoSdcardThenDeviceReboots() throws Exception {
        Device.makePackage("/mnt/udisk/backup_BT.tar", true, "menu/menu.json", "{\"menu\": 5}");
        pick("backup_BT.tar");

        Device.waitForLog("ran: reboot");
        assertEquals("{\"menu\": 5}", MainActivity.ReadFile("/mnt/sdcard/coffeevending/menu/menu.json"));
    }
}
