/*
 * Drives the Vehicle tab's search form as a user would: typing into input rows, pressing the
 * keyboard's search action or Enter, and scanning a VIN. It then checks the lists and dialogs the
 * app shows in response. Each test starts with openVehicleTab, which launches the app and can
 * connect it to a StandInServer through TestApp.connected. It also clears the dialogs recorded so
 * far and taps the tab. Background downloads are awaited by polling with TestApp.waitFor. Stopping
 * the server partway through a test turns the next download into an error dialog. tearDown stops
 * any server that is still running and clears the scan property.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnelor.winworksinspect.main.InspectMainActivity;
import com.velnelor.winworksshared.custom_shared.TextInputRow;
import com.velnelor.winworksshared.custom_shared.TextInputRowWithButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Jobs 6 to 8 on the Vehicle tab: find a vehicle, scan its VIN, pick it and get its inspections.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class VehicleTest {
    /**
     * Null when the test ran unconnected or has already stopped the server itself, so tearDown
     * does not stop it twice.
     */
    private StandInServer server;
    private InspectMainActivity main;

    @After
    public void tearDown() {
        // Clearing the scan property keeps a value set by one test out of later tests run in the
        // same JVM.
        System.clearProperty("standin.scan.value");
        if (server != null) server.stop();
    }

    @Test
    public void searchOpensTheVehicleList() throws Exception {
        openVehicleTab(true);
        // The search key of the on-screen keyboard.
        EditText name = field(R.id.find_vehicle_cust_name_input);
        name.requestFocus();
        name.setText("cascade");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The progress spinner must already be showing right after the search action, before the
        // download finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = waitForList(R.id.vehicle_list_list);
        // The search on "cascade" yields two vehicles; the second row's fields are checked one by
        // one.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("CASCADE PLUMBING CO", rowText(row, R.id.veh_item_cust_name));
        assertEquals("20 CHEVROLET EXPRESS 2500", rowText(row, R.id.veh_item_veh_desc));
        assertEquals("CP-12", rowText(row, R.id.veh_item_veh_fleet));
        TestApp.screenshot(main, "vehicle-list");

        // A hardware Enter (key down and up) on another field: the list opens with no spinner left over it.
        main.onBackPressed();
        TestApp.idle();
        EditText plate = field(R.id.find_vehicle_lic_plate_input);
        plate.requestFocus();
        plate.setText("8KTR219");
        // Both key-down and key-up are dispatched, as a real key press does; the loop below then
        // checks that no progress dialog is left showing.
        plate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        plate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        list = waitForList(R.id.vehicle_list_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("HARPER, DANA", rowText(list.getAdapter().getView(0, null, list), R.id.veh_item_cust_name));
        // getShownDialogs includes every dialog since the reset in openVehicleTab, so an old
        // spinner still open would fail here.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void noMatchShowsTheNoticeAndAFailureTheError() throws Exception {
        openVehicleTab(true);
        EditText fleet = field(R.id.find_vehicle_fleet_input);
        fleet.setText("ZZ-99");
        fleet.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AlertDialog notice = TestApp.waitForDialog();
        assertEquals("No vehicles were found.", TestApp.dialogMessage(notice));
        notice.dismiss();

        // Once the server is stopped, the next search cannot connect. Nulling the field makes
        // tearDown skip a second stop.
        server.stop();
        server = null;
        fleet.setText("CP-07");
        fleet.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AlertDialog error = TestApp.waitForDialog();
        assertEquals("Error", String.valueOf(shadowOf(error).getTitle()));
        // The error message is matched only by its prefix, the app's generic download-error text.
        assertTrue(TestApp.dialogMessage(error).startsWith(main.getString(R.string.generic_download_error_intro)));
    }

    @Test
    public void emptyInputSendsNothingAndLeavingAFieldClearsIt() throws Exception {
        // With no connection made, any request would fail, and an empty search must send nothing
        // at all.
        openVehicleTab(false);
        EditText phone = field(R.id.find_vehicle_cust_phone_input);
        phone.requestFocus();
        phone.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Since ShadowDialog was reset, a null here means neither a spinner nor an error dialog
        // was shown.
        assertNull(ShadowDialog.getLatestDialog());

        phone.setText("503");
        // Moving focus to another field clears the text left in the phone field.
        field(R.id.find_vehicle_fleet_input).requestFocus();
        assertEquals("", phone.getText().toString());
    }

    @Test
    public void scanFillsTheVinFieldAndACancelSaysSo() throws Exception {
        openVehicleTab(false);
        TextInputRowWithButton vinRow = main.findViewById(R.id.find_vehicle_vin_input);
        // The property is set before the click so that the scan returns this VIN into the field.
        System.setProperty("standin.scan.value", "1FTFW1E50KFA12345");
        vinRow.button.performClick();
        TestApp.idle();
        assertEquals("1FTFW1E50KFA12345", vinRow.editText.getText().toString());

        // Without the property the scan yields no value; the app reports this as cancelled and
        // leaves the field empty.
        System.clearProperty("standin.scan.value");
        vinRow.button.performClick();
        AlertDialog cancelled = TestApp.waitForDialog();
        assertEquals("Vin Scan Cancelled", String.valueOf(shadowOf(cancelled).getTitle()));
        assertEquals("", vinRow.editText.getText().toString());
    }

    @Test
    public void pickingAVehicleOpensItsInspectionsOrTheTemplates() throws Exception {
        openVehicleTab(true);
        EditText vin = field(R.id.find_vehicle_vin_input);
        vin.setText("1FTFW1E50KFA12345");
        vin.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // This VIN matches one vehicle; tapping it renames the Vehicle tab after that vehicle's
        // description.
        TestApp.tapRow(waitForList(R.id.vehicle_list_list), 0);
        assertEquals("19 FORD F150 XLT", TestApp.tabTitle(main, 1));
        ListView current = waitForList(R.id.current_inspections_list_list);
        assertEquals(2, current.getAdapter().getCount()); // the "add" row and stored inspection #1
        assertEquals("Multi-Point Inspection", rowText(current.getAdapter().getView(1, null, current), R.id.current_inspection_list_row_title));

        // Vehicle 0001003 has none on the stand-in, which answers with the templates.
        main.onBackPressed();
        // Two backs: from the inspections list to the vehicle list, and then on to the search
        // form.
        main.onBackPressed();
        TestApp.idle();
        EditText fleet = field(R.id.find_vehicle_fleet_input);
        fleet.setText("CP-12");
        fleet.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView vehicles = waitForList(R.id.vehicle_list_list);
        TestApp.tapRow(vehicles, 0);
        assertEquals("20 CHEVROLET EXPRESS 2500", TestApp.tabTitle(main, 1));
        ListView templates = waitForList(R.id.inspection_list_list);
        // Two template rows are expected in place of stored inspections.
        assertEquals(2, templates.getAdapter().getCount());

        // A failed download says so.
        main.onBackPressed();
        TestApp.idle();
        // The server is stopped after the vehicle list is already on screen, so tapping a row
        // starts an inspections download that fails.
        server.stop();
        server = null;
        // One back returns to the vehicle list still showing from the last search.
        TestApp.tapRow(waitForList(R.id.vehicle_list_list), 0);
        assertTrue(TestApp.dialogMessage(TestApp.waitForDialog()).startsWith("The inspections could not be downloaded: "));
    }

    /** Launches the app (connected to the stand-in when asked) and taps the Vehicle tab. */
    private void openVehicleTab(boolean connect) throws Exception {
        main = TestApp.launch().get();
        if (connect) server = TestApp.connected(main);
        // Connecting shows dialogs of its own; resetting both shadow records makes the latest
        // dialog null until this test shows one.
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        // The tab's custom view is clicked the way a finger would, rather than calling selectTab.
        main.getActionBar().getTabAt(1).getCustomView().performClick();
        TestApp.idle();
    }

    private EditText field(int rowId) {
        View row = main.findViewById(rowId);
        // Search fields are either plain rows or rows with a button, such as the VIN scan row;
        // both expose editText.
        return row instanceof TextInputRow ? ((TextInputRow) row).editText : ((TextInputRowWithButton) row).editText;
    }

    private ListView waitForList(int id) {
        // A list merely being present in the hierarchy is not enough; isShown also requires it and
        // its ancestors to be visible.
        TestApp.waitFor(() -> main.findViewById(id) != null && main.findViewById(id).isShown());
        return main.findViewById(id);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
