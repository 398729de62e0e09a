/*
 * Tests the Work Order tab against a StandInServer. It covers the list of open work orders, the
 * estimates toggle in the options menu, the dialog for opening a work order by number, and opening
 * one from a list row. The @Before method launches the app, connects, selects tab 2 and waits
 * until the list holds more than its header row, so each test starts with downloaded data. Results
 * are read back through ContextHolder's shared context and through the pager's current fragment
 * from top(). The texts helper flattens a view tree into bracketed strings so that whole rows can
 * be compared at once.
 */
package com.velnelor.winworksinspect.work_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnelor.winworksinspect.R;
import com.velnelor.winworksinspect.TestApp;
import com.velnelor.winworksinspect.main.InspectMainActivity;
import com.velnelor.winworksshared.inspections.CurrentInspectionsListFragment;
import com.velnelor.winworksshared.inspections.InspectionFragment;
import com.velnelor.winworksshared.inspections.InspectionListFragment;
import com.velnelor.winworksshared.main.ContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Jobs 9 and 10: the Work Order tab's list of open work orders, and opening a work order by its
 * number or its row, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class WOListFragmentTest {
    private StandInServer server;
    private InspectMainActivity main;
    private ListView list;

    /** Connects and selects the Work Order tab, whose list then downloads. */
    @Before
    public void openWorkOrderTab() throws Exception {
        main = TestApp.launch().get();
        server = TestApp.connected(main);
        main.getActionBar().getTabAt(2).select();
        list = main.findViewById(R.id.wo_list_list);
        // Position 0 is the header row, so a count above one means the downloaded work orders have
        // arrived.
        TestApp.waitFor(() -> list.getCount() > 1);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void listsOpenWorkOrdersAndEstimatesWhenChecked() throws Exception {
        // Four rows: the header plus three open work orders.
        assertEquals(4, list.getCount());
        assertEquals("[Open Work Order by Number]", texts(list.getChildAt(0)));
        // texts joins each TextView of the row in layout order, each one wrapped in brackets.
        assertEquals("[WO #10021][05/13/2024][HARPER, DANA][19 FORD F150 XLT][Open - 2 jobs - $187.50]", texts(list.getChildAt(1)));
        assertEquals("[WO #10023][05/15/2024][NGUYEN, MAI][15 HONDA CIVIC EX][Open - 1 job - $0.00 - locked by FRONT DESK]",
                texts(list.getChildAt(3)));
        TestApp.screenshot(main, "wo-list");

        // The menu item toggles on each selection; selecting it a second time below turns
        // estimates off again.
        selectMenuItem(R.id.wolist_include_estimates);
        // While the new list downloads, the list view is told that the old rows are gone (else its
        // next layout pass throws).
        assertEquals(list.getAdapter().getCount(), list.getCount());
        // With estimates included, the list grows by one row, from 4 to 5.
        TestApp.waitFor(() -> list.getCount() == 5);
        // The option lives in the shared context, so it outlives the list fragment.
        assertTrue(ContextHolder.getVelnelorContext().woListOptions.includeEstimates);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.wolist_include_estimates).isChecked());
        assertEquals("[Estimate][04/02/2024][CASCADE PLUMBING CO][20 CHEVROLET EXPRESS 2500][Estimate - 1 job - $412.80]",
                texts(list.getChildAt(4)));

        selectMenuItem(R.id.wolist_include_estimates);
        TestApp.waitFor(() -> list.getCount() == 4);
        assertFalse(ContextHolder.getVelnelorContext().woListOptions.includeEstimates);
    }

    @Test
    public void numberDialogRefusesEmptyAndLongInputAndPadsTheRest() {
        // typeNumber returns 0 when the number dialog is still the latest alert, meaning no
        // download started.
        assertEquals(0, typeNumber(""));
        assertEquals("Please enter a work order number", ShadowToast.getTextOfLatestToast());
        // Ten digits exceed the nine-digit limit and are refused with a toast.
        assertEquals(0, typeNumber("1234567890"));
        assertEquals("Work order number must be 9 digits or less", ShadowToast.getTextOfLatestToast());
        assertNull(ContextHolder.getVelnelorContext().workOrder);
        // Each refusal shows one toast, and nothing was stored as the current work order.
        assertEquals(2, ShadowToast.shownToastCount());

        // Nine digits go out as typed; the stand-in has no such work order.
        assertEquals(1, typeNumber("123456789"));
        // waitForDialog skips progress spinners and returns the not-found alert once the download
        // ends.
        assertEquals("Work order 123456789 was not found.", TestApp.dialogMessage(TestApp.waitForDialog()));
        // Pressing OK closes the alert so the next typeNumber can see its own new dialog.
        TestApp.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 10022 has no inspections yet, so the shop's templates are offered.
        typeNumber("10022");
        TestApp.waitFor(() -> top() instanceof InspectionListFragment);
        // The number is left-padded with zeros to nine digits: "10022" becomes "000010022".
        assertEquals("000010022", ContextHolder.getVelnelorContext().workOrder.getWONumber());
        assertEquals("WO #000010022", woTabTitle());
        assertTrue(texts(top().getView()).contains("[Multi-Point Inspection]"));
        assertTrue(texts(top().getView()).contains("[Fleet Pre-Trip Inspection]"));
        // Still two toasts in total: valid numbers raise none.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void rowOpensTheInspectionsListInMultiMode() {
        tapRow(1);
        TestApp.waitFor(() -> top() instanceof CurrentInspectionsListFragment);
        assertEquals("WO #10021", woTabTitle());
        assertEquals(1, ContextHolder.getVelnelorContext().workOrder.getInspections().size());
        assertTrue(texts(top().getView()).contains("[Multi-Point Inspection][05/13/2024]"));
    }

    @Test
    public void rowOpensTheInspectionDirectlyInSingleMode() {
        // The setting is changed after the connection made in @Before, on the shared server
        // settings, so tapping a row opens the inspection itself.
        ContextHolder.getVelnelorContext().getServerSettings().multiWOInsp = false;
        tapRow(1);
        TestApp.waitFor(() -> top() instanceof InspectionFragment);
        assertEquals("WO #10021", woTabTitle());
        assertEquals("Multi-Point Inspection", TestApp.text(main, R.id.inspection_text_name));
        assertTrue(texts(top().getView()).contains("[Brakes - pads and rotors][Front pads at 2 mm, rotors scored.]"));
    }

    /** Taps the header row, types into the dialog and presses OK; returns the downloads started. */
    private int typeNumber(String typed) {
        // The alert shown before the tap is kept so the check below can prove that a new dialog
        // opened.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        list.getChildAt(0).performClick();
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != before && dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // When OK starts a download, a spinner or result dialog becomes the latest alert; if the
        // number dialog is still the latest, the input was refused.
        return ShadowAlertDialog.getLatestAlertDialog() == dialog ? 0 : 1;
    }

    private void tapRow(int position) {
        // The row's adapter id is passed as well, as a real tap would pass it.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private void selectMenuItem(int id) {
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    private Fragment top() {
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Reads the fragment for the pager's current page through the adapter's getItem.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private String woTabTitle() {
        // The cast expects the work-order tab's custom view to be a TextView itself.
        return ((TextView) main.getActionBar().getTabAt(2).getCustomView()).getText().toString();
    }

    private static String texts(View v) {
        // Walks the tree depth-first: a TextView yields its text in brackets, a ViewGroup
        // concatenates its children in order, and any other view yields an empty string.
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
