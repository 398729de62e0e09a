/*
 * Drives the inspection screens through InspectMainActivity against the server returned by
 * TestApp.connected. openWorkOrder picks work order 10021 on its tab, and openStoredInspection
 * then opens the stored inspection and waits for its icons. Tests click the real row views,
 * dialogs, menus and pager pages, then check both the views and the InspectionItem and
 * InspectionFileHandler objects reached through ContextHolder. Camera, drill-down and full-image
 * activities are not started by Robolectric: their intents are taken from the shadow, built by
 * hand or answered with receiveResult. A server started by a test is stopped after that test.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velnelor.winworksinspect.main.InspectMainActivity;
import com.velnelor.winworksshared.inspections.FullImageViewActivity;
import com.velnelor.winworksshared.inspections.Inspection;
import com.velnelor.winworksshared.inspections.InspectionDrillDownActivity;
import com.velnelor.winworksshared.inspections.InspectionFileHandler;
import com.velnelor.winworksshared.inspections.InspectionItem;
import com.velnelor.winworksshared.inspections.InspectionItemStatus;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.work_order.WorkOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;

import standin.StandInServer;

/**
 * Jobs 11, 12, 16, 17 and 18: the inspection screens of work order 10021 (stored inspection #1:
 * Warn, Fail, Pass, Pass, not set, not set; a photo on item 2, icons on items 1 and 2), run on a
 * phone and, where the list row differs, on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h560dp")
public class InspectionScreensTest {
    /**
     * A large landscape screen, used where the list row's layout differs from the default phone
     * size set on the class.
     */
    private static final String TABLET = "w1024dp-h768dp-large-land";
    /**
     * Set by openWorkOrder; it stays null in a test that never connects, which stopServer allows
     * for.
     */
    private StandInServer server;
    private InspectMainActivity main;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void statusTogglesAndCommentIsKept() throws Exception {
        // getChildAt counts only rows that are laid out, so the taller screen keeps row 4 among
        // the list's children.
        ListView items = openStoredInspection();
        // Item 4 is one of the two items stored without a status.
        InspectionItem battery = inspection().items.get(4);
        View row = items.getChildAt(4);
        View pass = row.findViewById(R.id.inspection_item_list_row_btn_pass);
        View warn = row.findViewById(R.id.inspection_item_list_row_btn_caution);

        // Warn is clicked first so the Pass click below must also deselect it.
        warn.performClick();
        TestApp.idle();
        assertTrue(warn.isSelected());
        pass.performClick();
        TestApp.idle();
        assertEquals(InspectionItemStatus.Pass, battery.getStatus());
        assertTrue(pass.isSelected() && !warn.isSelected());
        // A second click on the selected button clears the status back to NotSet and deselects the
        // button.
        pass.performClick();
        TestApp.idle();
        assertEquals(InspectionItemStatus.NotSet, battery.getStatus());
        assertFalse(pass.isSelected());
        // Leaves Warn set so the screenshot shows a chosen status.
        warn.performClick();
        TestApp.idle();

        TextView comments = row.findViewById(R.id.inspection_item_list_row_comments);
        AlertDialog dialog = openComments(comments);
        // The dialog's view is the EditText itself. "lks" is an auto-text code that expands on its
        // trailing space into the sentence checked below.
        type((EditText) shadowOf(dialog).getView(), "Terminals corroded. lks ");
        // OK writes the edited text to both the item and the row's comment view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        String kept = "Terminals corroded. Fluid leak found, see photo.";
        assertEquals(kept, battery.getComments());
        assertEquals(kept, comments.getText().toString());

        dialog = openComments(comments);
        type((EditText) shadowOf(dialog).getView(), " Recheck.");
        // Cancel drops the typed " Recheck.", so the item and the row keep the earlier text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertEquals(kept, battery.getComments());
        assertEquals(kept, comments.getText().toString());
        // Waits for item 1's thumbnail so the screenshot shows the photo in its row.
        TestApp.waitFor(() -> inspection().items.get(1).getItemFile().isThumbnailLoaded);
        TestApp.screenshot(main, "inspection-statuses-photo");
    }

    @Test
    public void drillDownTakesAPhotoAndReturnsItsIndex() throws Exception {
        ListView items = openStoredInspection();
        InspectionItem fluids = inspection().items.get(2);
        // Tapping the upper half of row 2 starts the drill-down. Its intent is taken from the
        // shadow and the activity is built from it.
        items.getChildAt(2).findViewById(R.id.inspection_item_list_row_upper_half).performClick();
        TestApp.idle();
        Intent drill = shadowOf(main).getNextStartedActivity();
        ActivityController<InspectionDrillDownActivity> drillDown = Robolectric.buildActivity(InspectionDrillDownActivity.class, drill).setup();
        InspectionDrillDownActivity pages = drillDown.get();
        TestApp.idle();
        ViewPager pager = pages.findViewById(R.id.inspection_items_pager);
        // The pager opens on the index of the tapped item.
        assertEquals(2, pager.getCurrentItem());
        // ViewPager keeps neighbouring pages as children in no fixed order, so the page is found
        // by its description text rather than by its index.
        View page = pageShowing(pager, "Fluid levels and leaks");

        page.findViewById(R.id.inspection_item_btn_fail).performClick();
        TestApp.idle();
        assertEquals(InspectionItemStatus.Fail, fluids.getStatus());
        assertTrue(page.findViewById(R.id.inspection_item_btn_fail).isSelected());
        // The camera app: it writes its picture where the app's uri points and answers OK.
        page.findViewById(R.id.inspection_item_thumbnail_frame).performClick();
        takePicture(pages, shadowOf(pages).getNextStartedActivity());
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        ImageView thumbnail = page.findViewById(R.id.inspection_item_thumbnail_image);
        // The thumbnail is at full alpha once the new image is shown, so the test waits for that.
        TestApp.waitFor(() -> thumbnail.getAlpha() == 1f);
        assertTrue(fluids.getItemFile().getFile().exists() && fluids.getItemFile().getThumbnail().exists());
        // The colour at the centre of the bitmap shows that it is the picture the camera wrote.
        assertTrue(isThePicture(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));
        type(page.findViewById(R.id.inspection_item_comments_text), "Oil seeping at the pan gasket.");
        TestApp.screenshot(pages, "inspection-drill-down");

        // Moves to page 5 before Up, so the result carries index 5 back to the list.
        pager.setCurrentItem(5);
        TestApp.idle();
        shadowOf(pages).clickMenuItem(android.R.id.home);
        assertTrue(pages.isFinishing());
        // Runs the drill-down's pause, stop and destroy steps. After them, the comment typed on
        // the page is on the item.
        drillDown.pause().stop().destroy();
        assertEquals("Oil seeping at the pan gasket.", fluids.getComments());
        // Delivers the drill-down's result to the main activity as Android would, then lets the
        // list scroll.
        shadowOf(main).receiveResult(drill, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String shown = items.getFirstVisiblePosition() + ".." + items.getLastVisiblePosition();
        // The list has scrolled so that item 5 is the last one visible and the first row is no
        // longer at the top.
        assertTrue(shown, items.getFirstVisiblePosition() > 0 && items.getLastVisiblePosition() == 5);
    }

    @Test
    public void discardOfANewInspectionRemovesIt() throws Exception {
        ListView current = openWorkOrder();
        // Row 0 of the current-inspections list adds a new inspection and shows the template list.
        current.performItemClick(current.getChildAt(0), 0, 0);
        TestApp.waitFor(() -> main.findViewById(R.id.inspection_list_list) != null);
        ListView templates = main.findViewById(R.id.inspection_list_list);
        assertEquals(2, templates.getCount());
        // Picking the second template adds a second inspection to the work order and opens it.
        templates.performItemClick(templates.getChildAt(1), 1, 1);
        TestApp.idle();
        WorkOrder workOrder = ContextHolder.getVelnelorContext().workOrder;
        assertEquals(2, workOrder.getInspections().size());
        assertEquals("Fleet Pre-Trip Inspection", TestApp.text(main, R.id.inspection_text_name));
        // Remove is hidden for an inspection that was only just added.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_inspection_remove).isVisible());

        // Back with unsaved changes asks whether to save them.
        main.onBackPressed();
        AlertDialog ask = TestApp.waitForDialog();
        assertEquals("Would you like to save your changes?", TestApp.dialogMessage(ask));
        assertEquals("Discard Changes", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Discarding removes the new inspection instead of restoring it. Only the stored
        // inspection remains, and the work-order list shows again.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();

        assertEquals(1, workOrder.getInspections().size());
        assertEquals("Multi-Point Inspection", workOrder.getInspections().get(0).name);
        assertNull(main.findViewById(R.id.inspection_list_inspection_items));
        assertNotNull(main.findViewById(R.id.wo_list_list));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void photoTakenFromTheListIsSavedAndShown() throws Exception {
        ListView items = openStoredInspection();
        InspectionFileHandler photo = inspection().items.get(3).getItemFile();
        View indicator = items.getChildAt(3).findViewById(R.id.inspection_item_list_row_img_indicator);
        // Item 3 has no photo, so its indicator is hidden.
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        // Registers an activity that answers ACTION_IMAGE_CAPTURE, so the app finds a camera to
        // start.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);

        // On the tablet layout, the row's thumbnail opens the camera directly.
        items.getChildAt(3).findViewById(R.id.inspection_item_list_row_thumbnail).performClick();
        TestApp.idle();
        takePicture(main, shadowOf(main).getNextStartedActivity());
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        TestApp.waitFor(() -> indicator.getVisibility() == View.VISIBLE);
        // getWasAdded marks the photo as new on this device. Both the full file and its thumbnail
        // are written.
        assertTrue(photo.isLoaded && photo.getWasAdded() && photo.getFile().exists() && photo.getThumbnail().exists());

        // Replace: the camera app opens its file, then the user backs out of it.
        items.showContextMenuForChild(items.getChildAt(3));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Replace Photo", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        TestApp.idle();
        Intent replace = shadowOf(main).getNextStartedActivity();
        // The camera opening its output creates the file at the creation path before any picture
        // exists.
        main.getContentResolver().openOutputStream((Uri) replace.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
        File unused = photo.getCreationFileWithExt("JPG");
        assertTrue(unused.exists());
        // A cancelled capture deletes that empty creation file and keeps the existing photo
        // loaded.
        shadowOf(main).receiveResult(replace, Activity.RESULT_CANCELED, null);
        TestApp.waitFor(() -> !unused.exists());
        assertTrue(photo.isLoaded && photo.getFile().exists());

        items.showContextMenuForChild(items.getChildAt(3));
        menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete Photo", menu.getAdapter().getItem(1).toString());
        // Delete empties the handler, removes the file and hides the indicator again.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        TestApp.idle();
        assertTrue(photo.getIsEmpty());
        assertFalse(photo.getFile().exists());
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void fullImageShowsTheDownloadedPhoto() throws Exception {
        ListView items = openStoredInspection();
        InspectionFileHandler photo = inspection().items.get(1).getItemFile();
        // Item 1's photo starts out not loaded on the device, so opening the full view must
        // download it.
        assertFalse(photo.isLoaded);
        items.getChildAt(1).findViewById(R.id.inspection_item_list_row_thumbnail).performClick();
        TestApp.idle();
        Intent show = shadowOf(main).getNextStartedActivity();
        FullImageViewActivity full = Robolectric.buildActivity(FullImageViewActivity.class, show).setup().get();
        // The activity's title is the item's description.
        assertEquals("Brakes - pads and rotors", full.getTitle().toString());
        TestApp.waitFor(() -> photo.isLoaded);

        ImageView image = full.findViewById(R.id.full_image_view_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A decoded picture wider than 100 pixels is shown, and both the error text and the
        // spinner are hidden.
        assertTrue(shown.getWidth() > 100);
        assertEquals(View.INVISIBLE, full.findViewById(R.id.full_image_view_error_text).getVisibility());
        assertEquals(View.INVISIBLE, full.findViewById(R.id.full_image_view_spinner).getVisibility());
    }

    // ------------------------------------------------------------------ the way in

    /** Connects, and opens work order 10021 from its row on the Work Order tab. */
    private ListView openWorkOrder() throws Exception {
        main = TestApp.launch().get();
        server = TestApp.connected(main);
        // Selects the tab whose index getWorkOrderTab reports.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(main.getWorkOrderTab()));
        // Lays the tab out before the list arrives: WOListDownloader fills its list off the main
        // thread and only then tells the adapter, so a layout in between fails.
        TestApp.idle();
        ListView workOrders = main.findViewById(R.id.wo_list_list);
        // Waiting for more than one row waits for the download. Work order 10021 is row 1.
        TestApp.waitFor(() -> workOrders.getCount() > 1);
        workOrders.performItemClick(workOrders.getChildAt(1), 1, 1);
        // The current-inspections list replaces the view after the tap, so it is looked up once it
        // exists.
        TestApp.waitFor(() -> main.findViewById(R.id.current_inspections_list_list) != null);
        return main.findViewById(R.id.current_inspections_list_list);
    }

    private ListView openStoredInspection() throws Exception {
        ListView current = openWorkOrder();
        // Row 0 of this list adds a new inspection; row 1 is the stored one.
        current.performItemClick(current.getChildAt(1), 1, 1);
        TestApp.idle();
        ListView items = main.findViewById(R.id.inspection_list_inspection_items);
        // Waits until item 0's icon has loaded, so rows drawn afterwards show it.
        TestApp.waitFor(() -> inspection().items.get(0).getIcon().isLoaded);
        return items;
    }

    private static Inspection inspection() {
        // Index 0 is the stored inspection of the current work order.
        return ContextHolder.getVelnelorContext().workOrder.getInspectionAtIndex(0);
    }

    private static AlertDialog openComments(TextView comments) {
        comments.performClick();
        TestApp.idle();
        // The comment editor is the newest alert dialog shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the end of the field and types there, one key at a time. */
    private static void type(EditText field, String text) {
        // Focus and a selection at the end match a tap there. Inserting at the selection end
        // follows the cursor if auto-text moves it.
        field.requestFocus();
        field.setSelection(field.length());
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
    }

    private static View pageShowing(ViewPager pager, String description) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (description.equals(((TextView) page.findViewById(R.id.inspection_item_description_text)).getText().toString())) return page;
        }
        // Fails the test when no page laid out by the pager has this description.
        throw new AssertionError("no page for " + description);
    }

    private static boolean isThePicture(Bitmap shown) {
        // JPEG compression changes exact colour values, so the centre pixel is checked against
        // ranges rather than the fill value.
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Color.green(middle) > 100 && Color.red(middle) < 80 && Color.blue(middle) < 80;
    }

    /** What the camera app does with ACTION_IMAGE_CAPTURE: a JPEG to EXTRA_OUTPUT, then RESULT_OK. */
    private static void takePicture(Activity from, Intent capture) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app must hand over a content uri, not a file path.
        assertEquals("content", out.getScheme());
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2E7D32);
        try (OutputStream stream = from.getContentResolver().openOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // Answers RESULT_OK with no data intent, since the picture already sits at EXTRA_OUTPUT.
        shadowOf(from).receiveResult(capture, Activity.RESULT_OK, null);
        TestApp.idle();
    }
}

