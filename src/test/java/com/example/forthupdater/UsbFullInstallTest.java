/*
 * Covers the USB install when the picked file is not a tar. In that case the release tar on the
 * USB disk is tested, extracted into the sdcard and its apps installed; when that tar is absent, a
 * countdown ends in a reboot.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 5 with a picked file that is no .tar: the full install from the USB disk's release tar. */
@RunWith(RobolectricTestRunner.class)
public class UsbFullInstallTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    private static MainActivity pickOtherFile() throws Exception {
        Device.write("/mnt/sdcard/usb/start.txt", "full install");
        MainActivity activity = UsbInstallTest.startInHiddenUsbMode();
        activity.findViewById(R.id.buttonUsbInstall).performClick();
        // The click started the picker for a result. Handing its intent back with RESULT_OK stands
        // for the user choosing start.txt.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///mnt/sdcard/usb/start.txt")));
        return activity;
    }

    @Test
    public void releaseTarIsTestedExtractedThenAppsInstalled() throws Exception {
        Device.makePackage("/mnt/udisk/upgrade_brewmachine_release.tar", true, "menu/menu.json", "{\"menu\": 6}");
        pickOtherFile();

        // The wait needs this exact command text, output redirect included.
        Device.waitForLog("busybox tar -zxvf /mnt/udisk/upgrade_brewmachine_release.tar -C /mnt/sdcard/ > /dev/null");
        assertEquals("{\"menu\": 6}", MainActivity.ReadFile("/mnt/sdcard/coffeevending/menu/menu.json"));
        Device.waitForLog("rm /mnt/sdcard/coffeevending/brew/need_upgrade");
    }

    @Test
    public void missingReleaseTarCountsDownToAReboot() throws Exception {
        MainActivity activity = pickOtherFile();

        // The countdown number changes, so the check matches a pattern rather than fixed text.
        Device.waitFor("Verify fail N", () -> Device.text(activity, R.id.command_status).matches("Verify fail \\d+"));
        Device.waitForLog("ran: reboot");
    }
}
