/*
 * Each test empties storage and boots a new MainActivity. The helper command opens the command
 * dialog, types a word, presses a button and idles the looper. The helper pickFolder goes through
 * "full" and answers the document-tree picker with a given tree URI. The tests cover the status
 * lines, the auto_start preference carrying over to the next instance, the words clean, ro1 to ro4
 * and cancel, and full copies from a primary-storage folder, from a media_rw folder that does not
 * exist, and from a URI that maps to no path.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3, 6 and 9: the auto start check box, the command dialog and the status lines. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the dialog so that a caller can check its state after the button press.
     */
    private AlertDialog command(String word, int button) {
        activity.findViewById(R.id.command_app).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(word);
        dialog.getButton(button).performClick();
        // Lets work posted by the button run before the caller makes its checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void statusLinesShowTheStateAndThatTheRootShellAnswered() {
        // Idles first so the status set after boot is on screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Offline.", Device.text(activity, R.id.command_status));
        assertEquals("", Device.text(activity, R.id.command_status2));
    }

    @Test
    public void autoStartIsStoredAndCheckedAtTheNextStart() {
        // Each click toggles the box, and the state is stored as "yes" or "no" under auto_start in
        // the forthvending preferences.
        activity.findViewById(R.id.autostart).performClick();
        assertEquals("yes", activity.getSharedPreferences("forthvending", Context.MODE_PRIVATE).getString("auto_start", null));

        // A new instance reads the stored preference when it starts.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((CheckBox) next.findViewById(R.id.autostart)).isChecked());
        next.findViewById(R.id.autostart).performClick();
        assertEquals("no", next.getSharedPreferences("forthvending", Context.MODE_PRIVATE).getString("auto_start", null));
    }

    @Test
    public void commandWordsCleanRotateOrCancel() throws Exception {
        Device.write("/mnt/sdcard/coffeevending/old.json", "old");
        command("clean", AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File("/mnt/sdcard/coffeevending/old.json").exists());

        // Empties the log so that the rotation checks see only the commands that follow.
        Files.write(Device.LOG, new byte[0]);
        for (int rotation = 0; rotation < 4; rotation++) {
            // "ro1" maps to user_rotation 0 and "ro4" to user_rotation 3.
            command("ro" + (rotation + 1), AlertDialog.BUTTON_POSITIVE);
            assertTrue(Device.log().contains("ran: settings put system user_rotation " + rotation + "\n"));
        }
        assertTrue(Device.log().contains("ran: settings put system accelerometer_rotation 0\n"));

        // The negative button closes the dialog and does nothing else.
        assertFalse(command("ro1", AlertDialog.BUTTON_NEGATIVE).isShowing());
    }

    private void pickFolder(String treeUri) {
        command("full", AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(333, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Delivers the picker's result straight to the activity through the shadow, with the tree
        // URI as its data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(treeUri)));
    }

    @Test
    public void fullCopiesThePickedFolderThenOpensTheBrewInstallOnce() throws Exception {
        Device.write("/mnt/sdcard/usb/coffeevending/brew/app-debug.apk", "brew apk");
        // The decoded segment is "primary:usb/coffeevending", which FileUtils.getFile maps to
        // /mnt/sdcard/usb/coffeevending.
        pickFolder("content://com.android.externalstorage.documents/tree/primary%3Ausb%2Fcoffeevending");

        // The test waits on updater_flag as the sign that the copy is finished.
        Device.waitFor("updater_flag", () -> new File("/mnt/sdcard/updater_flag").exists());
        assertEquals("brew apk", MainActivity.ReadFile("/mnt/sdcard/coffeevending/brew/app-debug.apk"));
        assertEquals("1", MainActivity.ReadFile("/mnt/sdcard/updater_flag"));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content://com.example.forthupdater.provider/root/brew/app-debug.apk", install.getDataString());
    }

    @Test
    public void fullFromAFolderThatCannotBeCopiedFailsAndReboots() throws Exception {
        // "USB1:missing" maps to /mnt/media_rw/USB1/missing, a folder that does not exist, so the
        // copy fails.
        pickFolder("content://com.android.externalstorage.documents/tree/USB1%3Amissing");

        Device.waitForLog("cp -Rf '/mnt/media_rw/USB1/missing' /mnt/sdcard/");
        Device.waitFor("Extract file failed.", () -> Device.text(activity, R.id.command_status2).equals("Extract file failed."));
        Device.waitForLog("ran: reboot");
    }

    @Test
    public void fullFromAFolderThatIsNoStoragePathCopiesNothing() throws Exception {
        // The segment "downloads" has no colon, so FileUtils.getFile returns null and there is
        // nothing to copy.
        pickFolder("content://com.android.providers.downloads.documents/tree/downloads");

        // There is no event to wait on, so the negative checks cover only this fixed three-second
        // window.
        Thread.sleep(3000);
        assertFalse(Device.log().contains("cp -Rf"));
        assertFalse(Device.log().contains("reboot"));
    }
}
