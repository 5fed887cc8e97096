/*
 * Types the password into MainActivity's command dialog and checks that the started intent targets
 * SecondActivity. It then builds SecondActivity from that intent, finds the row of the added app
 * by package name, taps it and presses back. Robolectric records started activities instead of
 * running them, so each step reads the next recorded intent from the activity's shadow.
 */
package com.example.forthupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: the password "hurr" opens the all-apps screen; a tap starts an app, back returns. */
@RunWith(RobolectricTestRunner.class)
public class AllAppsTest {

    @Test
    public void hurrOpensGridOfLaunchableAppsThatStartsTheTappedOne() throws Exception {
        Device.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered before SecondActivity is built; the grid queries apps in onCreate, so the app
        // has to exist by then.
        Device.addLaunchableApp("com.example.kiosk");

        main.findViewById(R.id.command_app).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("hurr");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper tasks so that any activity start posted by the button has been
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), opened.getComponent().getClassName());

        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, opened).setup().get();
        GridView grid = (GridView) second.findViewById(R.id.grd_allApps);
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each row is built with no recycled view just to read its package name; if the name
            // matched twice, the last match would win.
            View item = grid.getAdapter().getView(i, null, grid);
            if (((TextView) item.findViewById(R.id.txt_name)).getText().toString().equals("com.example.kiosk")) {
                position = i;
            }
        }
        assertTrue("the kiosk app is listed", position >= 0);

        // Passing the position as the id matches the adapter, whose getItemId returns the
        // position.
        grid.performItemClick(null, position, position);
        assertEquals("com.example.kiosk", shadowOf(second).getNextStartedActivity().getComponent().getPackageName());

        second.findViewById(R.id.second_back).performClick();
        // The back button only calls finish, so the activity reports that it is finishing.
        assertTrue(second.isFinishing());
    }
}
