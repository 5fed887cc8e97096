/*
 * Reaches the hidden USB mode by tapping the version button twice and then long-pressing it, then
 * checks both ways a package is chosen from there. With the default board, the system picker
 * returns a content URI whose file must be copied in as upgrade.tar before a reboot. On a board
 * named rk3288_hurr, an in-app dialog is walked by item name instead. startInHiddenUsbMode and
 * clickItem are package-private so the other USB tests can reuse them.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 4 and 5: the hidden USB mode, and the USB install through the file picker or, on "hurr" boards, the FileDialog. */
@RunWith(RobolectricTestRunner.class)
public class UsbInstallTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    /**
     * The gesture is two short clicks followed by the long one, and the tests rely on this order.
     */
    static MainActivity startInHiddenUsbMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonStart).performClick();
        activity.findViewById(R.id.buttonStart).performClick();
        activity.findViewById(R.id.buttonStart).performLongClick();
        return activity;
    }

    @Test
    public void twoTapsAndALongPressOnVersionEnableUsbInstall() throws Exception {
        MainActivity activity = startInHiddenUsbMode();

        assertTrue(activity.findViewById(R.id.buttonUsbInstall).isEnabled());
        Device.waitFor("Select file", () -> Device.text(activity, R.id.command_status).equals("Select file"));
    }

    @Test
    public void pickedTarIsCopiedAsUpgradeTarAndDeviceReboots() throws Exception {
        Device.write("/mnt/sdcard/usb/package.tar", "package bytes");
        MainActivity activity = startInHiddenUsbMode();

        activity.findViewById(R.id.buttonUsbInstall).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The activity asks with request code 123, and the started intent wraps an
        // ACTION_GET_CONTENT intent under EXTRA_INTENT, the way a chooser does.
        assertEquals(123, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ausb%2Fpackage.tar")));

        Device.waitForLog("ran: reboot");
        assertEquals("package bytes", MainActivity.ReadFile("/mnt/sdcard/coffeevending/upgrade.tar"));
    }

    @Test
    public void onHurrBoardsTheFileDialogPicksAnUpgradePackage() throws Exception {
        // Set before the activity starts, so the activity sees this board from launch.
        ShadowBuild.setBoard("rk3288_hurr");
        Device.makePackage("/mnt/udisk/package.tar", true, "menu/menu.json", "{\"menu\": 1}");
        MainActivity activity = startInHiddenUsbMode();

        activity.findViewById(R.id.buttonUsbInstall).performClick();
        clickItem("udisk");
        clickItem("package.tar");

        Device.waitFor("the package's files", () -> new File("/mnt/sdcard/coffeevending/menu/menu.json").exists());
        assertEquals("{\"menu\": 1}", MainActivity.ReadFile("/mnt/sdcard/coffeevending/menu/menu.json"));
    }

    static void clickItem(String name) {
        // Each call reads the most recent dialog and clicks an item by its label. After "udisk"
        // opens its listing, the next name is looked up in that listing.
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(name));
    }
}
