/*
 * Tests sending, reloading and removing inspections against the server that TestApp.connected
 * starts, whose stored data dataJson exposes as JSON. Screen tests open a vehicle by VIN, either
 * add an inspection or open the stored one, and take a photo through a registered camera activity.
 * They then drive options-menu items and the message dialogs that follow. Photo uploads leave the
 * app as a started FilesUploadIntentService, which runUploadService runs by hand on the service's
 * own looper. Failure cases stop the server first and check the retry offer. Other tests call
 * FileListUploadDialogFragment, Vehicle.uploadFileChanges, FileFullUploadRequest and
 * InspectionUploader directly, with no screen.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnelor.winworksinspect.main.InspectMainActivity;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.TextDisplayRow;
import com.velnelor.winworksshared.customer.Customer;
import com.velnelor.winworksshared.files.FileFullUploadRequest;
import com.velnelor.winworksshared.files.FileHandler;
import com.velnelor.winworksshared.files.FileListUploadDialogFragment;
import com.velnelor.winworksshared.files.FilesUploadIntentService;
import com.velnelor.winworksshared.inspections.FullImageViewActivity;
import com.velnelor.winworksshared.inspections.Inspection;
import com.velnelor.winworksshared.inspections.InspectionFileHandler;
import com.velnelor.winworksshared.inspections.InspectionUploader;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.system_settings.SystemSettingsActivity;
import com.velnelor.winworksshared.vehicle.Vehicle;
import com.velnelor.winworksshared.vehicle.VehicleFileHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.StandInServer;

/**
 * Jobs 13 to 15: upload an inspection with its photo, reload it, remove it, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-large") // a tablet: the item row's photo button opens the camera
public class InspectionUploadTest {
    /**
     * Set by tests that connect; stopServer stops it afterwards. Tests that stop it early set it
     * to null.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Vehicle 0001001's stored inspection (WO 10021 #1), opened from the current-inspections list. */
    private static Inspection openStoredInspection(InspectMainActivity main) {
        // In the current-inspections list, row 1 is the stored inspection and row 0 adds a new
        // one.
        TestApp.openVehicle(main, "1FTFW1E50KFA12345");
        TestApp.tapRow(main, R.id.current_inspections_list_list, 1);
        return ContextHolder.getVelnelorContext().vehicle.getInspectionAtIndex(0);
    }

    /** A new MPI inspection for vehicle 0001002 (no inspections yet, so its templates are offered). */
    private static Inspection addInspection(InspectMainActivity main) {
        TestApp.openVehicle(main, "3C6UR5DL1HG512345");
        // With no inspections the template list is shown. Row 0 is the template the upload test
        // checks as "MPI".
        TestApp.tapRow(main, R.id.inspection_list_list, 0);
        return ContextHolder.getVelnelorContext().vehicle.getInspectionAtIndex(0);
    }

    private static boolean showsVehicleSearch(InspectMainActivity main) {
        // isShown is true only if the VIN input and all its parents are visible. The tests take
        // that as being back at the vehicle search.
        return main.findViewById(R.id.find_vehicle_vin_input).isShown();
    }

    /** The stand-in's stored inspection, or null. */
    private JsonObject storedInspection(String woNumber, int inspectNum) {
        // Parses the server's whole data set on each call and returns the first inspection
        // matching both numbers.
        for (JsonElement e : JsonParser.parseString(server.dataJson()).getAsJsonObject().getAsJsonArray("inspections")) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("wONumber").getAsString().equals(woNumber) && i.get("inspectNum").getAsInt() == inspectNum) return i;
        }
        return null;
    }

    /** Taps the options-menu item with this title (it must be visible). */
    private static void tapMenu(InspectMainActivity main, int titleId) {
        // Rebuilds the menu first, because which items are visible depends on the current screen
        // state.
        main.invalidateOptionsMenu();
        TestApp.idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && main.getString(titleId).equals(String.valueOf(item.getTitle()))) {
                // Goes through onMenuItemSelected as the options panel would, so the activity's
                // own handler runs.
                main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no visible menu item " + main.getString(titleId));
    }

    /** The newest message showing; a spinner shown after it (a list refreshing behind) does not hide it. */
    private static AlertDialog waitForMessage() {
        AlertDialog[] found = {null};
        TestApp.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // ProgressDialog is excluded even though it is an AlertDialog. The last showing
                // match in the list wins, so the newest message is returned.
                if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestApp.idle();
    }

    /** The camera app: answers the capture request by writing a JPEG through EXTRA_OUTPUT. */
    private static byte[] takePhoto(InspectMainActivity main, View cameraButton) throws Exception {
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The package manager must know an activity for ACTION_IMAGE_CAPTURE, or the app has no
        // camera to start.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(cameraApp, filter);
        cameraButton.performClick();
        TestApp.idle();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A small solid-colour JPEG. Its bytes are returned so that a later download can be
        // compared with them.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (OutputStream out = main.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg.toByteArray());
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        TestApp.idle();
        return jpeg.toByteArray();
    }

    /** Runs the upload service the app started, as Android would. */
    private static FilesUploadIntentService runUploadService() {
        // The app only starts the service and Robolectric does not run it, so it is built here
        // from the started intent.
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(FilesUploadIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<FilesUploadIntentService> service =
                Robolectric.buildService(FilesUploadIntentService.class, started).create().startCommand(0, 1);
        // IntentService handles intents on its own looper. That looper is read from the private
        // mServiceLooper field and drained before destroy.
        Looper serviceLooper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(serviceLooper).idle();
        service.destroy();
        // Drains the main looper so the toasts and dialogs posted by the service appear.
        TestApp.idle();
        return service.get();
    }

    @Test
    public void uploadWithAPhotoReachesTheServerAndAReloadShowsIt() throws Exception {
        InspectMainActivity main = TestApp.launch().get();
        server = TestApp.connected(main);
        Inspection added = addInspection(main);
        ListView items = main.findViewById(R.id.inspection_list_inspection_items);
        // On this tablet layout, row 2's thumbnail button opens the camera.
        byte[] jpeg = takePhoto(main, items.getChildAt(2).findViewById(R.id.inspection_item_list_row_thumbnail));
        InspectionFileHandler photo = added.items.get(2).getItemFile();
        TestApp.waitFor(() -> photo.isLoaded);

        tapMenu(main, R.string.menu_item_upload);
        AlertDialog uploaded = waitForMessage();

        assertEquals(main.getString(R.string.inspection_upload_success), TestApp.dialogMessage(uploaded));
        // The inspection now carries the numbers the server returned, 0001002 and 2, and is no
        // longer marked as added.
        assertEquals("0001002", added.getWorkOrderNumber());
        assertEquals(2, added.inspectNum); // the numbers the server gave
        assertFalse(added.wasAdded);
        FilesUploadIntentService service = runUploadService();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        assertEquals(2390, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Files for Inspection for WO #0001002 were uploaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(photo.getWasOnServer());
        JsonObject stored = storedInspection("0001002", 2);
        assertEquals("MPI", stored.get("stdInspectionNumber").getAsString());
        // The server's copy holds the photo under item 2's file field.
        assertTrue(stored.getAsJsonArray("items").get(2).getAsJsonObject().has("file"));

        // OK on the success message returns to the vehicle search.
        tap(uploaded, DialogInterface.BUTTON_POSITIVE);
        assertTrue(showsVehicleSearch(main));
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        TestApp.idle();
        ActivityController<SystemSettingsActivity> settings = TestApp.openSettings(main);
        // After the upload, the settings screen counts one tracked item.
        assertEquals("1", ((TextDisplayRow) settings.get().findViewById(R.id.settings_lbl_tracked_items)).displayText.getText().toString());
        settings.pause().stop().destroy();

        // Later the inspection is opened and reloaded: its item shows the photo, the one taken.
        TestApp.openVehicle(main, "3C6UR5DL1HG512345");
        TestApp.tapRow(main, R.id.current_inspections_list_list, 1);
        Inspection opened = ContextHolder.getVelnelorContext().vehicle.getInspectionAtIndex(0);
        tapMenu(main, R.string.menu_item_reload);
        TestApp.waitFor(() -> ContextHolder.getVelnelorContext().vehicle.getInspectionAtIndex(0) != opened);
        items = main.findViewById(R.id.inspection_list_inspection_items);
        InspectionFileHandler reloaded = ContextHolder.getVelnelorContext().vehicle.getInspectionAtIndex(0).items.get(2).getItemFile();
        assertTrue(reloaded.getWasOnServer());
        assertEquals(View.VISIBLE, items.getChildAt(2).findViewById(R.id.inspection_item_list_row_img_indicator).getVisibility());
        TestApp.screenshot(main, "inspection_reloaded_with_photo");
        items.getChildAt(2).findViewById(R.id.inspection_item_list_row_thumbnail).performClick();
        TestApp.idle();
        ActivityController<FullImageViewActivity> fullView =
                Robolectric.buildActivity(FullImageViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TestApp.waitFor(() -> reloaded.isLoaded);
        assertFalse(reloaded.hasError);
        // The downloaded file has exactly the bytes that were uploaded.
        assertArrayEquals(jpeg, Files.readAllBytes(reloaded.getFile().toPath()));
        TestApp.screenshot(fullView.get(), "inspection_uploaded_photo");
    }

    @Test
    public void aFailedPhotoUploadOffersTheRetry() throws Exception {
        InspectMainActivity main = TestApp.launch().get();
        server = TestApp.connected(main);
        Inspection stored = openStoredInspection(main);
        ListView items = main.findViewById(R.id.inspection_list_inspection_items);
        takePhoto(main, items.getChildAt(2).findViewById(R.id.inspection_item_list_row_thumbnail));
        InspectionFileHandler photo = stored.items.get(2).getItemFile();
        TestApp.waitFor(() -> photo.isLoaded);
        tapMenu(main, R.string.menu_item_upload);
        // OK on the success message. The server is then stopped, so only the photo send fails.
        tap(waitForMessage(), DialogInterface.BUTTON_POSITIVE);
        server.stop(); // the shop's server goes away before the photo is sent
        server = null;

        runUploadService();
        AlertDialog retry = waitForMessage();

        String offer = TestApp.dialogMessage(retry); // "... could not be uploaded: <the connection error>\n\nDo you want ..."
        // (?s) lets .* span lines, and \S requires some error text after the colon.
        assertTrue(offer, offer.matches("(?s)Files for Inspection for WO #10021 could not be uploaded: \\S.*\n\nDo you want to try again\\?"
                + "\n\nIf you choose No, the files that were not uploaded will be discarded\\."));
        assertTrue(photo.hasError);
        tap(retry, DialogInterface.BUTTON_POSITIVE);
        runUploadService(); // Yes sends the photo again (and it fails again)
        AlertDialog again = waitForMessage();
        // Yes starts another service run, and its failure shows a new offer dialog.
        assertNotSame(retry, again);
        assertTrue(photo.getFile().exists());
        // No discards the upload: the inspection is no longer pending, the photo file is deleted
        // and no further service is started.
        tap(again, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ContextHolder.getVelnelorContext().isPendingUpload(stored));
        assertFalse(photo.getFile().exists());
        assertNull(shadowOf(TestApp.app()).getNextStartedService());
    }

    @Test
    public void theRetryOfferIsShownAgainAfterARotation() {
        TestApp.launch();
        Vehicle vehicle = new Vehicle("3C6UR5DL1HG512345", "", "OR", new Customer());
        // The fragment works on the current vehicle, so the vehicle is set through ContextHolder
        // first.
        ContextHolder.getVelnelorContext().resetVehicleAndWO(vehicle, null);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        FileListUploadDialogFragment offer = new FileListUploadDialogFragment();
        offer.init(vehicle, "Connection refused", true);
        // Shown under the vehicle's controller id as its tag.
        offer.show(host.get().getFragmentManager(), vehicle.getControllerId());
        TestApp.idle();
        String offered = TestApp.dialogMessage((AlertDialog) ShadowDialog.getLatestDialog());

        // recreate destroys and rebuilds the activity. The restored fragment must show the same
        // message again.
        host.recreate();
        TestApp.idle();

        assertEquals(offered, TestApp.dialogMessage((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aVehicleUploadTellsOfNoEndBeforeItRuns() {
        TestApp.launch();
        // A one-element array so the receiver can count from inside the anonymous class.
        int[] ends = {0};
        LocalBroadcastManager.getInstance(TestApp.app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { ends[0]++; }
        }, new IntentFilter("NotificationUploaderDidFinishUploading"));

        // The call only starts the upload, so no finish broadcast is expected until the service
        // has run.
        assertTrue(new Vehicle("3C6UR5DL1HG512345", "", "OR", new Customer()).uploadFileChanges(new StringBuilder()));
        TestApp.idle();

        assertEquals(0, ends[0]); // the upload service tells of the end, once it is over
    }

    @Test
    public void aFileUploadAnsweredWithTextThatIsNotJsonFails() throws Exception {
        TestApp.launch();
        FileHandler photo = new VehicleFileHandler(new Vehicle("3C6UR5DL1HG512345", "", "OR", new Customer()), "JPG", 1);

        // The anonymous subclass adds answer so that a reply body can be fed to handleInputStream
        // without a connection.
        String error = new FileFullUploadRequest(null, photo) {
            String answer(String reply) throws IOException {
                return handleInputStream(new BufferedInputStream(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8))));
            }
        }.answer("Service Unavailable");

        assertNotNull(error);
        assertTrue(photo.hasError);
        // The error description embeds the reply text inside the invalid-return message.
        assertEquals(TestApp.app().getString(R.string.file_upload_invalid_return_id, "Service Unavailable"), photo.errorDescription);
    }

    @Test
    public void anInspectionOfANewWorkOrderOrVehicleIsNotSent() {
        String[] refused = {null};
        IHttpsCommDelegate screen = new IHttpsCommDelegate() {
            public void finishedComm(HttpsAsyncComm comm) { throw new AssertionError("sent"); }
            public void commFailed(HttpsAsyncComm comm, String error) { refused[0] = error; }
        };
        // Both numbers are ones the test treats as a new work order or vehicle. Each one must be
        // refused through commitFailed before anything is sent.
        for (String newNumber : new String[] {"-1", "0000000"}) {
            Inspection inspection = new Inspection();
            inspection.items = new ArrayList<>();
            inspection.setWorkOrderNumber(newNumber);
            refused[0] = null;
            new InspectionUploader(screen).uploadInspection(inspection);
            assertEquals(TestApp.app().getString(R.string.inspection_unattached_to_wo_upload_attempt), refused[0]);
        }
        // Refused uploads leave the tracked-item count at zero.
        assertEquals(0, ContextHolder.getVelnelorContext().getTrackedItemsCount());
    }

    @Test
    public void reloadOfAnInspectionGoneFromTheServerDropsIt() throws Exception {
        InspectMainActivity main = TestApp.launch().get();
        server = TestApp.connected(main);
        Inspection stored = openStoredInspection(main);
        Vehicle vehicle = ContextHolder.getVelnelorContext().vehicle;
        boolean[] removed = {false};
        IHttpsCommDelegate otherDevice = new IHttpsCommDelegate() {
            public void finishedComm(HttpsAsyncComm comm) { removed[0] = true; }
            public void commFailed(HttpsAsyncComm comm, String error) { throw new AssertionError(error); }
        };
        // Removes the inspection on the server without the screen knowing, as another device
        // would.
        new InspectionUploader(otherDevice).removeInspection(stored);
        TestApp.waitFor(() -> removed[0]);

        tapMenu(main, R.string.menu_item_reload);
        AlertDialog gone = waitForMessage();

        // Reload finds the inspection gone, drops it from the vehicle and returns to the vehicle
        // search.
        assertEquals(main.getString(R.string.inspection_reload_missing), TestApp.dialogMessage(gone));
        assertTrue(vehicle.getInspections().isEmpty());
        assertTrue(showsVehicleSearch(main));
    }

    @Test
    public void removeTakesTheInspectionOffTheServerAndTheDevice() throws Exception {
        InspectMainActivity main = TestApp.launch().get();
        server = TestApp.connected(main);
        openStoredInspection(main);

        tapMenu(main, R.string.menu_item_remove);
        AlertDialog confirm = waitForMessage();
        assertEquals(main.getString(R.string.inspection_remove_confirmation), TestApp.dialogMessage(confirm));
        tap(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog removed = waitForMessage();

        assertEquals(main.getString(R.string.inspection_removal_success), TestApp.dialogMessage(removed));
        // After confirmation, the server no longer holds inspection 1 of work order 10021.
        assertNull(storedInspection("10021", 1));
        assertTrue(ContextHolder.getVelnelorContext().vehicle.getInspections().isEmpty());
        tap(removed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(showsVehicleSearch(main));
    }

    @Test
    public void removeIsLocalForANewInspectionAndAnErrorKeepsIt() throws Exception {
        InspectMainActivity main = TestApp.launch().get();
        server = TestApp.connected(main);
        String before = server.dataJson();
        addInspection(main);
        Vehicle vehicle = ContextHolder.getVelnelorContext().vehicle;
        main.invalidateOptionsMenu();
        TestApp.idle();
        // Menu item 3 is Remove, which is hidden for an inspection that was only just added.
        assertFalse(shadowOf(main).getOptionsMenu().getItem(3).isVisible()); // no Remove for an added one
        tapMenu(main, R.string.menu_item_cancel); // cancelling a first-time inspection removes it, here only
        assertTrue(vehicle.getInspections().isEmpty());
        // Unchanged server data shows that the cancel removed the inspection on the device only.
        assertEquals(before, server.dataJson());

        Inspection stored = openStoredInspection(main);
        server.stop(); // the shop's server cannot be reached
        server = null;
        tapMenu(main, R.string.menu_item_remove);
        // Confirms the removal while the server is unreachable.
        tap(waitForMessage(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog error = waitForMessage();

        // The error message gives the reason after the colon.
        assertTrue(TestApp.dialogMessage(error).matches("The inspection could not be removed: \\S.*")); // and why
        // The very same Inspection object stays at index 0, so a failed removal leaves the vehicle
        // untouched.
        assertSame(stored, ContextHolder.getVelnelorContext().vehicle.getInspectionAtIndex(0));
    }
}
