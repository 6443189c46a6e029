/*
 * Drives page 2 of MainActivity under Robolectric. Each test seeds rows with Host.addRecord,
 * starts the app and moves the pager to the second page, then taps the list, the manage dialog's
 * controls or its positive button, and reads back views, toasts, the database or the exported
 * file. The manage dialog is fetched as Robolectric's latest dialog, and Host.tick after each tap
 * lets posted main-looper work run before the check.
 */
package com.user.derekpoon.wifilogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Page 2: the record list, the manage dialog, export and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogPageTest {

    /**
     * This field is set by openPageTwo, and manage and list read the activity through it, so
     * openPageTwo must run first.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Record i starts at i seconds, ends 500 ms later and has i bytes each way. For example, i = 2
     * gives the quoted SSID Net2, the times 2000 to 2500, and 2 bytes up and down.
     */
    private static void addFinishedRecords(int count) {
        for (int i = 1; i <= count; i++)
            Host.addRecord("\"Net" + i + "\"", 1000L * i, 1000L * i + 500, i, i);
    }

    private void openPageTwo() {
        controller = Host.startApp();
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(1, false);
        Host.tick();
    }

    /**
     * The result is null when the tap showed no dialog.
     */
    private AlertDialog manage() {
        controller.get().findViewById(R.id.buttonManage).performClick();
        Host.tick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String range(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textViewRange)).getText().toString();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private ListView list() {
        return (ListView) controller.get().findViewById(R.id.recordListView);
    }

    @Test
    public void resumeAndListLoadEveryRecordAndKeepTheScrollPosition() {
        // An upload of 1234567 must show grouped as 1,234,567, and the INVALID_USAGE download must
        // show as ?; the untouched location shows as zeros with six decimals.
        Host.addRecord("\"Cafe\"", 1000, 2000, 1234567, Background.INVALID_USAGE);
        openPageTwo();
        assertEquals(1, list().getAdapter().getCount());
        View row = list().getAdapter().getView(0, null, list());
        // The row drops the SSID's quotes and labels the first record Record 1.
        String[] expected = {"Record 1", "Cafe", "00:11:22:33:44:55", "10.1.2.3", "Tx: 1,234,567", "Rx: ?",
                "Location: 0.000000, 0.000000, 0.000000"};
        int[] ids = {R.id.textViewId, R.id.textViewSSID, R.id.textViewMAC, R.id.textViewIP, R.id.textViewTx,
                R.id.textViewRx, R.id.textViewLocation};
        for (int i = 0; i < ids.length; i++)
            assertEquals(expected[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        assertEquals(Helper.getFormattedTime(1000) + " - " + Helper.getFormattedTime(2000),
                ((TextView) row.findViewById(R.id.textViewPeriod)).getText().toString());

        // Thirty rows written after the page opened appear only once the List tap reloads the
        // list, taking the count from 1 to 31.
        addFinishedRecords(30);
        controller.get().findViewById(R.id.buttonList).performClick();
        Host.tick();
        assertEquals(31, list().getAdapter().getCount());
        list().setSelection(12);
        Host.tick();
        // Pausing and resuming must bring the list back with row 12 still the first one visible.
        controller.pause().resume();
        Host.tick();
        assertEquals(12, list().getFirstVisiblePosition());
    }

    @Test
    public void manageOpensTheDialogOnlyWithFinishedRecords() {
        // With its end time 0 the row is still open, so manage shows no dialog; once the row is
        // closed in the database, the range covers that one finished row.
        Host.addRecord("\"Open\"", 1000, 0, 0, 0);
        openPageTwo();
        assertNull(manage());

        new DatabaseOpenHelper(Host.context()).updateLogEntry(1000, 2000, 0, 0);
        assertEquals("Selected Range: 1 - 1", range(manage()));
    }

    @Test
    public void rangeStepsStayWithinOneToTheCount() {
        addFinishedRecords(3);
        openPageTwo();
        AlertDialog dialog = manage();
        // With 3 rows the range opens at 1 - 3, and steps past either end are ignored. End up and
        // Start down leave 1 - 3; three Start ups stop at 3 - 3; End down can't go below the
        // start; then Start down and End down give 2 - 2.
        tap(dialog, R.id.buttonEndUp);
        tap(dialog, R.id.buttonStartDown);
        assertEquals("Selected Range: 1 - 3", range(dialog));
        for (int i = 0; i < 3; i++)
            tap(dialog, R.id.buttonStartUp);
        assertEquals("Selected Range: 3 - 3", range(dialog));
        tap(dialog, R.id.buttonEndDown);
        assertEquals("Selected Range: 3 - 3", range(dialog));
        tap(dialog, R.id.buttonStartDown);
        tap(dialog, R.id.buttonEndDown);
        assertEquals("Selected Range: 2 - 2", range(dialog));
    }

    @Test
    public void rangeBarShowsAboveTenRecordsAndItsPinsSetTheRange() {
        // Ten rows keep the bar hidden, and an eleventh makes it show.
        addFinishedRecords(10);
        openPageTwo();
        AlertDialog dialog = manage();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.rangeSelector).getVisibility());
        dialog.cancel();
        Host.tick();

        addFinishedRecords(1);
        dialog = manage();
        View rangeBar = dialog.findViewById(R.id.rangeSelector);
        assertEquals(View.VISIBLE, rangeBar.getVisibility());
        long now = SystemClock.uptimeMillis();
        // With 11 ticks, a touch at mid-width lands on index 5. Its distances to the pins at 0 and
        // 10 tie, so the right pin moves there, giving 1 - 6. A touch at x 0 lands on index 0,
        // where the left pin already is, so the range stays 1 - 6. A touch at a fifth of the width
        // lands on index 2, nearer the left pin, giving 3 - 6.
        rangeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rangeBar.getWidth() / 2f, 1, 0));
        assertEquals("Selected Range: 1 - 6", range(dialog));
        rangeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 1, 0));
        assertEquals("Selected Range: 1 - 6", range(dialog));
        rangeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, rangeBar.getWidth() * 0.2f, 1, 0));
        assertEquals("Selected Range: 3 - 6", range(dialog));
    }

    @Test
    public void exportIsDisabledWithoutWritePermission() {
        // Without the write permission Export is disabled and Delete is checked; after the grant,
        // a fresh dialog checks Export.
        addFinishedRecords(1);
        openPageTwo();
        AlertDialog dialog = manage();
        assertFalse(dialog.findViewById(R.id.radioButtonExport).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonDelete)).isChecked());
        dialog.cancel();
        Host.tick();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog = manage();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonExport)).isChecked());
    }

    @Test
    public void theDialogComesBackAfterRotation() {
        addFinishedRecords(3);
        openPageTwo();
        // One Start up makes the range 2 - 3. The recreate acts as a rotation, after which the
        // dialog must be showing again with that range kept.
        tap(manage(), R.id.buttonStartUp);
        controller.recreate();
        Host.tick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Selected Range: 2 - 3", range(dialog));
    }

    @Test
    public void exportWritesTheChosenRecordsWithTheSsidEscaped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addFinishedRecords(2);
        // The third row's SSID holds HTML characters. Two Start ups narrow the range to 3 - 3, so
        // only that row reaches the file, and Net2 must be absent.
        Host.addRecord("\"<b>&Co\"", 5000, 6000, 1234, 0);
        openPageTwo();
        AlertDialog dialog = manage();
        tap(dialog, R.id.buttonStartUp);
        tap(dialog, R.id.buttonStartUp);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.tick();

        assertEquals("File is exported.", ShadowToast.getTextOfLatestToast());
        // The file name carries a timestamp of a four-digit year then five two-digit fields, so it
        // is found by pattern rather than by exact name.
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) ->
                name.matches("Wifi_Log_\\d{4}(_\\d\\d){5}\\.html"));
        assertEquals(1, files.length);
        String html = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The ampersand and angle brackets must be escaped in the cell, and the upload of 1234
        // shows grouped as 1,234.
        assertTrue(html.contains("<td>&lt;b&gt;&amp;Co</td>"));
        assertTrue(html.contains("<td>1,234</td>"));
        assertFalse(html.contains("Net2"));
    }

    @Test
    public void deleteRemovesTheChosenRecordsAndManageThenOffersTheRest() {
        addFinishedRecords(3);
        openPageTwo();
        AlertDialog dialog = manage();
        // One Start up picks 2 - 3 of three rows, so the delete removes two rows and leaves Net1
        // alone, which the next manage offers as 1 - 1.
        tap(dialog, R.id.buttonStartUp);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.tick();

        assertEquals("2 records are deleted.  Please refresh.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DatabaseOpenHelper(Host.context()).getAllEntry().size());
        assertEquals("Selected Range: 1 - 1", range(manage()));
    }
}
