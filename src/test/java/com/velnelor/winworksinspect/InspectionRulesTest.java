/*
 * Checks inspection rules that need an Android context but no screen: auto-text expansion as keys
 * arrive, status toggling and its local broadcast, nested edit sessions that undo or keep edits
 * (including the item's photo file), photo files renamed when the work order number changes, and
 * how the server and storage Gson set-ups read and write inspections, settings and jobs. Most
 * tests parse STORED afresh, so objects changed in one test are not seen by another. Settings and
 * the current work order are reached statically through ContextHolder, so each test first resets
 * that static state.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.velnelor.winworksshared.custom_shared.AutoEditText;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.inspections.Inspection;
import com.velnelor.winworksshared.inspections.InspectionFileHandler;
import com.velnelor.winworksshared.inspections.InspectionItem;
import com.velnelor.winworksshared.inspections.InspectionItemStatus;
import com.velnelor.winworksshared.job.Sublet;
import com.velnelor.winworksshared.job.Task;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.system_settings.ServerSettings;
import com.velnelor.winworksshared.work_order.WorkOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The rules the inspection screens rest on: auto-text, status toggling, prepare / abandon / commit
 * of edits, and the Gson set-ups that carry inspections and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionRulesTest {
    /** Inspection #1 of work order 10021 as the server sends it (two of its items). */
    private static final String STORED = "[{\"inspectNum\":1,\"wONumber\":\"10021\",\"name\":\"Multi-Point Inspection\","
            + "\"stdInspectionNumber\":\"MPI\",\"date\":\"2024-05-13 09:02:00\",\"items\":["
            + "{\"itemNumber\":1,\"itemDescription\":\"Tires\",\"comments\":\"Front tires at 4/32.\",\"status\":2,"
            + "\"itemFile\":{\"itemNumber\":1,\"isEmpty\":true},\"icon\":{\"itemNumber\":1,\"isIcon\":true,\"isEmpty\":true}},"
            + "{\"itemNumber\":2,\"itemDescription\":\"Brakes\",\"comments\":\"\",\"status\":3,"
            + "\"itemFile\":{\"itemNumber\":2,\"fileId\":103,\"ext\":\"JPG\",\"wasOnServer\":true},"
            + "\"icon\":{\"itemNumber\":2,\"isIcon\":true,\"isEmpty\":true}}]}]";

    /**
     * Runs before every test so that autoText or other values written through ContextHolder by one
     * test are not seen by the next.
     */
    @Before
    public void freshApp() {
        TestApp.freshStatics();
    }

    @Test
    public void autoEditTextReplacesACodeOnceASpaceFollows() {
        // The codes are stored in upper case, but the test types them in lower case, so the lookup
        // is expected to ignore case.
        ContextHolder.getVelnelorContext().getServerSettings().autoText =
                Map.of("TRD", "Tread depth measured at ", "BRK", "Brake pads worn.");
        AutoEditText field = new AutoEditText(TestApp.app());

        // The expansion fires on the space that follows the code. "trd " becomes the mapped text,
        // whose own trailing space stands in place of the typed one, so no double space appears.
        type(field, "trd ");
        assertEquals("Tread depth measured at ", field.getText().toString());
        // A code is not touched until the space after it arrives, so "brk" stays raw at this
        // point.
        type(field, "4/32 brk");
        assertEquals("Tread depth measured at 4/32 brk", field.getText().toString());
        type(field, " ");
        assertEquals("Tread depth measured at 4/32 Brake pads worn.", field.getText().toString());
        // After a replacement the cursor is at the end of the inserted text, so typing carries on
        // after it.
        assertEquals(field.length(), field.getSelectionEnd());
        // A newline separates a code from the text before it, just as a space does. The code at
        // the start of the new line therefore expands.
        type(field, "\nBRK ");
        assertEquals("Tread depth measured at 4/32 Brake pads worn.\nBrake pads worn.", field.getText().toString());

        // Not a code: glued to a word, unknown, or four letters.
        field.setText("");
        // "xbrk" is glued to a word, "abc" has no entry and "brkx" is four letters long, so none
        // of them is replaced.
        type(field, "xbrk abc brkx ");
        assertEquals("xbrk abc brkx ", field.getText().toString());
        // Deleting back to a code expands nothing.
        field.setText("ok trd  ");
        // Deleting the second space uncovers "trd " without a space being typed, and the test
        // expects the text to stay as it is.
        field.getText().delete(7, 8);
        assertEquals("ok trd ", field.getText().toString());
    }

    @Test
    public void statusTogglesAndTellsTheScreens() {
        // Item index 1 is Brakes, stored with status 3, which reads back as Fail.
        InspectionItem brakes = Inspection.inspectionsFromJson(STORED).get(0).items.get(1);
        List<Intent> heard = new ArrayList<>();
        // Collects every status-change intent sent through LocalBroadcastManager so the count and
        // the extras can be checked.
        LocalBroadcastManager.getInstance(TestApp.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("NotificationInspectionItemStatusChanged"));

        assertEquals(InspectionItemStatus.Fail, brakes.getStatus());
        // Setting the status an item already has clears it to NotSet. This is how the screen
        // buttons toggle.
        brakes.setStatus(InspectionItemStatus.Fail);
        assertEquals(InspectionItemStatus.NotSet, brakes.getStatus());
        brakes.setStatus(InspectionItemStatus.Pass);
        assertEquals(InspectionItemStatus.Pass, brakes.getStatus());
        brakes.setStatus(InspectionItemStatus.Warn);
        assertEquals(InspectionItemStatus.Warn, brakes.getStatus());
        // Local broadcasts are delivered through the main looper, so it is drained before the
        // received intents are counted.
        TestApp.idle();

        // There is one broadcast for each of the three setStatus calls, including the one that
        // cleared the status.
        assertEquals(3, heard.size());
        for (Intent intent : heard) {
            assertEquals(1, intent.getIntExtra("InspectionItemIndex", -1));
            // The id "100211" matches work order number 10021 joined with inspection number 1.
            assertEquals("100211", intent.getStringExtra("FileListControllerId"));
        }
    }

    @Test
    public void editsAreUndoneOnAbandonAndKeptOnCommit() throws Exception {
        Inspection inspection = Inspection.inspectionsFromJson(STORED).get(0);
        InspectionItem tires = inspection.items.get(0);
        InspectionFileHandler photo = inspection.items.get(1).getItemFile();
        // Gives item 2's photo real bytes so that the abandon below can be checked against them.
        // isLoaded marks the photo as present on the device.
        Files.write(photo.getFile().toPath(), "photo from the server".getBytes(StandardCharsets.UTF_8));
        photo.isLoaded = true;
        inspection.isFirstTimeLoad = true;

        // false opens the global edit session. The later call with true opens a local session
        // inside it.
        inspection.prepareForChanges(false);
        tires.setStatus(InspectionItemStatus.Fail);
        tires.setComments("Replace both fronts.");
        inspection.name = "Renamed";
        // A local session inside the global one is undone on its own.
        inspection.prepareForChanges(true);
        tires.setStatus(InspectionItemStatus.Pass);
        tires.setComments("scratch");
        // Abandoning the local session reverts only what changed since prepareForChanges(true).
        // Fail, the new comment and the new name from the global session all survive.
        inspection.abandonChanges(true);
        assertEquals(InspectionItemStatus.Fail, tires.getStatus());
        assertEquals("Replace both fronts.", tires.getComments());
        assertEquals("Renamed", inspection.name);
        // The photo replaced by the camera comes back with its flags.
        Files.write(photo.getFile().toPath(), "new photo".getBytes(StandardCharsets.UTF_8));
        photo.wasReplaced = true;
        inspection.abandonChanges(false);
        // Tires returns to its stored status 2, which reads as Warn, and to its stored comment.
        assertEquals(InspectionItemStatus.Warn, tires.getStatus());
        assertEquals("Front tires at 4/32.", tires.getComments());
        assertEquals("Multi-Point Inspection", inspection.name);
        assertEquals("photo from the server", read(photo.getFile()));
        assertFalse(photo.wasReplaced);
        assertTrue(inspection.isFirstTimeLoad);

        inspection.prepareForChanges(false);
        tires.setStatus(InspectionItemStatus.Pass);
        tires.setComments("OK");
        // After the commit, an abandon has nothing to revert, so the committed values stay. The
        // commit also clears isFirstTimeLoad and leaves no _gbak.jpg file beside the photo.
        inspection.commitChanges(false);
        inspection.abandonChanges(false);
        assertEquals(InspectionItemStatus.Pass, tires.getStatus());
        assertEquals("OK", tires.getComments());
        assertFalse(inspection.isFirstTimeLoad);
        assertFalse(new File(photo.getFile() + "_gbak.jpg").exists());
    }

    @Test
    public void aPhotoThatCannotMoveToItsNewNameKeepsItsOldOne() throws Exception {
        Inspection inspection = Inspection.inspectionsFromJson(STORED).get(0);
        String woNumber = inspection.getWorkOrderNumber();
        InspectionFileHandler photo = inspection.items.get(1).getItemFile();
        File firstName = photo.getFile();
        Files.write(firstName.toPath(), "taken photo".getBytes(StandardCharsets.UTF_8));
        // Changing the work order number moves the photo to a file named from the new number, so
        // the old path is left empty.
        inspection.setWorkOrderNumber("10099");
        assertFalse(firstName.exists());

        // A file already stands under the name the photo moves back to.
        Files.write(firstName.toPath(), "other copy".getBytes(StandardCharsets.UTF_8));
        inspection.setWorkOrderNumber(woNumber);

        // The handler still points at the file that holds the taken photo, not at the other copy.
        assertEquals("taken photo", read(photo.getFile()));
    }

    @Test
    public void gsonCarriesStatusesDatesMapsAndTypes() throws Exception {
        Gson server = VelnelorGsonBuilder.createServerGson();
        // The numbers arrive as a padded string, an empty string and a status name. " 12 " is read
        // as 12 and "" as item number 0.
        Inspection inspection = server.fromJson("{\"inspectNum\":\" 12 \",\"date\":\"2024-05-13 09:02:00\",\"items\":["
                + "{\"itemNumber\":\"\",\"status\":\"3\"},{\"status\":9},{\"status\":\"Fail\"}]}", Inspection.class);
        assertEquals(12, inspection.inspectNum);
        assertEquals(0, inspection.items.get(0).itemNumber.intValue());
        // The string "3" maps to Fail. 9 has no matching status, and the name "Fail" is not
        // accepted in place of a number, so both become NotSet.
        assertEquals(InspectionItemStatus.Fail, inspection.items.get(0).getStatus());
        assertEquals(InspectionItemStatus.NotSet, inspection.items.get(1).getStatus());
        assertEquals(InspectionItemStatus.NotSet, inspection.items.get(2).getStatus());
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-13 09:02:00");
        assertEquals(date, inspection.date);
        // Writing back uses the same date pattern and writes the status as its number.
        String out = server.toJson(inspection);
        assertTrue(out, out.contains("\"date\":\"2024-05-13 09:02:00\"") && out.contains("\"status\":3"));
        // A date in another pattern is read as null rather than failing the whole parse.
        assertNull(server.fromJson("{\"date\":\"13.05.2024\"}", Inspection.class).date);

        // Maps arrive as arrays of Key/Value objects and are read into Java maps.
        ServerSettings settings = server.fromJson("{\"autoText\":[{\"Key\":\"TRD\",\"Value\":\"Tread depth \"}],"
                + "\"laborRates\":[{\"Key\":\"Retail\",\"Value\":\"125.00\"},{\"Key\":\"Wholesale\",\"Value\":\"105.00\"}]}", ServerSettings.class);
        assertEquals(Map.of("TRD", "Tread depth "), settings.autoText);
        // Labor rate keys come out as their first letter. Values are read as BigDecimal, keeping
        // the scale of "125.00".
        assertEquals(Map.of("R", new BigDecimal("125.00"), "W", new BigDecimal("105.00")), settings.laborRates);

        // The part of __type before the colon chooses the Job subclass, here Task and Sublet.
        WorkOrder workOrder = server.fromJson("{\"jobs\":[{\"__type\":\"Task:#AutoShopWebService\",\"name\":\"BRAKES\","
                + "\"laborHours\":\"1.0\"},{\"__type\":\"Sublet:#AutoShopWebService\",\"name\":\"TOW\"}]}", WorkOrder.class);
        assertTrue(workOrder.jobs.get(0) instanceof Task && workOrder.jobs.get(1) instanceof Sublet);
        assertEquals(new BigDecimal("1.0"), ((Task) workOrder.jobs.get(0)).laborHours);
        // Writing for the server puts __type first in each job object, followed by the job's
        // fields.
        assertTrue(server.toJson(workOrder).contains("{\"__type\":\"Task:#AutoShopWebService\",\"laborHours\""));

        // Storage: class names in __type (older ones under winworksmobile still read), and dates
        // kept in the locale's form by earlier versions.
        Gson storage = VelnelorGsonBuilder.createStorageGson();
        // The storage Gson writes the full class name in __type instead of the server's form.
        String stored = storage.toJson(workOrder);
        assertTrue(stored, stored.contains("\"__type\":\"com.velnelor.winworksshared.job.Task\""));
        // Swapping in the older package name checks that stored JSON from it still maps to the
        // same classes.
        WorkOrder restored = storage.fromJson(stored.replace("winworksshared", "winworksmobile"), WorkOrder.class);
        assertTrue(restored.jobs.get(0) instanceof Task && restored.jobs.get(1) instanceof Sublet);
        // DateFormat.getDateTimeInstance() uses the default locale, so the storage Gson must also
        // read dates in that locale's format.
        String localDate = DateFormat.getDateTimeInstance().format(date);
        assertEquals(date, storage.fromJson("{\"date\":\"" + localDate + "\"}", Inspection.class).date);
    }

    /**
     * Inserts one character at a time at the end, so each keystroke reaches the field's text
     * handling on its own, as real typing would.
     */
    private static void type(AutoEditText field, String text) {
        for (char c : text.toCharArray()) {
            field.getText().insert(field.length(), String.valueOf(c));
        }
    }

    /**
     * Reads the whole file as UTF-8 text, to compare photo contents.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
