package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import com.velnelor.winworksinspect.main.InspectApplication;
import com.velnelor.winworksinspect.main.InspectMainActivity;
import com.velnelor.winworksshared.main.ContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

/**
 * Job 19, state across a restart: what is saved on pause comes back when the app starts again, and
 * a tab with a current inspection reopens on it. Job 21, the greetings screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class RestartAndGreetingsTest {
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void restartReopensTheWorkOrdersInspectionWithItsEdits() throws Exception {
        ActivityController<InspectMainActivity> main = TestApp.launch();
        server = TestApp.connected(main.get());
        InspectMainActivity a = main.get();
        tapTab(a, 2);
        ListView workOrders = waitForList(a, R.id.wo_list_list, 2);
        workOrders.performItemClick(workOrders.getChildAt(1), 1, 1);
        ListView current = waitForList(a, R.id.current_inspections_list_list, 2);
        current.performItemClick(current.getChildAt(1), 1, 1);
        TestApp.idle();
        failButton(a, 2).performClick();
        assertEquals("WO #10021", TestApp.tabTitle(a, 2));

        ActivityController<InspectMainActivity> second = restart(main);
        InspectMainActivity b = second.get();

        assertEquals("Vehicle", TestApp.tabTitle(b, 1));
        assertEquals("WO #10021", TestApp.tabTitle(b, 2));
        tapTab(b, 2);
        assertEquals("Multi-Point Inspection", TestApp.text(b, R.id.inspection_text_name));
        assertTrue(failButton(b, 2).isSelected());
        TestApp.screenshot(b, "restart-wo-inspection");

        // Discarding goes back to the list beneath; the finished inspection is not reopened.
        b.onBackPressed();
        TestApp.waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForList(b, R.id.wo_list_list, 2);
        InspectMainActivity c = restart(second).get();
        tapTab(c, 2);
        waitForList(c, R.id.wo_list_list, 2);
        assertNull(c.findViewById(R.id.inspection_list_inspection_items));
    }

    @Test
    public void restartReopensTheVehiclesInspection() throws Exception {
        ActivityController<InspectMainActivity> main = TestApp.launch();
        server = TestApp.connected(main.get());
        InspectMainActivity a = main.get();
        TestApp.openVehicle(a, "1FTFW1E50KFA12345");
        ListView current = waitForList(a, R.id.current_inspections_list_list, 2);
        current.performItemClick(current.getChildAt(1), 1, 1);
        TestApp.idle();
        failButton(a, 3).performClick();

        InspectMainActivity b = restart(main).get();

        assertTrue(ContextHolder.getVelnelorContext().isConnected());
        assertEquals("19 FORD F150 XLT", TestApp.tabTitle(b, 1));
        assertEquals("Work Order", TestApp.tabTitle(b, 2));
        tapTab(b, 1);
        assertTrue(failButton(b, 3).isSelected());
    }

    @Test
    public void greetingsOpenOnlyWhenArmed() throws Exception {
        ActivityController<InspectMainActivity> main = TestApp.launch();
        server = TestApp.connected(main.get());
        InspectMainActivity a = main.get();
        View vehicleTab = a.getActionBar().getTabAt(1).getCustomView();

        // Unarmed, and a long press on the Vehicle tab while another tab is selected arms nothing.
        tapTab(a, 2);
        assertFalse(waitForList(a, R.id.wo_list_list, 2).getChildAt(0).performLongClick());
        vehicleTab.performLongClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(waitForList(a, R.id.wo_list_list, 2).getChildAt(0).performLongClick());

        // Armed on the selected Vehicle tab; the arming lapses after 5 s.
        tapTab(a, 1);
        vehicleTab.performLongClick();
        assertEquals("Easter egg armed!", ShadowToast.getTextOfLatestToast());
        assertEquals(50, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tapTab(a, 2);
        assertFalse(waitForList(a, R.id.wo_list_list, 2).getChildAt(0).performLongClick());
        assertNull(a.findViewById(R.id.greetings_text));

        // Armed and used in time: the greetings screen opens and the press is consumed.
        tapTab(a, 1);
        vehicleTab.performLongClick();
        tapTab(a, 2);
        assertTrue(waitForList(a, R.id.wo_list_list, 2).getChildAt(0).performLongClick());
        TestApp.idle();
        assertEquals("Greetings from the inspection team!", TestApp.text(a, R.id.greetings_text));
        TestApp.screenshot(a, "greetings");
    }

    /** Saves on the way out as Android does, then starts the process's context and activity anew. */
    private static ActivityController<InspectMainActivity> restart(ActivityController<InspectMainActivity> main) {
        main.pause().stop().destroy();
        TestApp.idle();
        ((InspectApplication) TestApp.app()).initContext();
        return TestApp.launch();
    }

    /** Taps the tab where a finger would: its own view when that takes clicks, else the tab. */
    private static void tapTab(InspectMainActivity activity, int index) {
        View title = activity.getActionBar().getTabAt(index).getCustomView();
        (title.hasOnClickListeners() ? title : (View) title.getParent()).performClick();
        TestApp.idle();
    }

    private static ListView waitForList(InspectMainActivity activity, int id, int rows) {
        TestApp.waitFor(() -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getChildCount() >= rows);
        return activity.findViewById(id);
    }

    /** The Fail button of the open inspection's row. */
    private static View failButton(InspectMainActivity activity, int row) {
        ListView items = activity.findViewById(R.id.inspection_list_inspection_items);
        return items.getChildAt(row).findViewById(R.id.inspection_item_list_row_btn_fail);
    }
}
