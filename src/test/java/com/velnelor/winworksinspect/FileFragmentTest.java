/*
 * Shows the shared file screen for a vehicle fetched from the test server. currentVehicle
 * connects, looks the vehicle up by VIN through VehicleListDownloader, waits for its callback and
 * makes the vehicle current. show then adds a FileFragment for one of its files to a bare
 * FragmentActivity. Each test waits on the file's isLoaded flag, because the download happens
 * after the screen is shown, and then checks what the screen displays or which activity it starts.
 * Native graphics mode and the fixed screen size let the decoded bitmap and the screenshot be
 * checked for real.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.files.FileFragment;
import com.velnelor.winworksshared.files.FileHandler;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.vehicle.Vehicle;
import com.velnelor.winworksshared.vehicle.VehicleListDownloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.util.Collections;

import standin.StandInServer;

/**
 * Job 23: the shared file screen, hosted in a plain activity (no route in the app opens it), shows
 * the current vehicle's main image after downloading it from the server, and hands a PDF or a video
 * to the viewer app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class FileFragmentTest {
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Vehicle 0001002 as the find screen gets it, made current as a tap on its row does. */
    private Vehicle currentVehicle() throws Exception {
        server = TestApp.connected(TestApp.launch().get());
        // A one-element array, because the callback can change an element but cannot reassign a
        // local; waitFor polls it.
        boolean[] done = {false};
        VehicleListDownloader downloader = new VehicleListDownloader(new IHttpsCommDelegate() {
            public void finishedComm(HttpsAsyncComm asyncComm) { done[0] = true; }
            // A failed lookup throws and fails the test, instead of waiting for a flag that would
            // never be set.
            public void commFailed(HttpsAsyncComm asyncComm, String errorMessage) { throw new AssertionError(errorMessage); }
        });
        downloader.lookupVehicles(Collections.singletonMap("vin", "3C6UR5DL1HG512345"));
        TestApp.waitFor(() -> done[0]);
        Vehicle vehicle = downloader.getVehicles().get(0);
        // No work order is given, so only the vehicle becomes current.
        ContextHolder.getVelnelorContext().resetVehicleAndWO(vehicle, null);
        return vehicle;
    }

    private static FileFragment show(ActivityController<FragmentActivity> host, Vehicle vehicle, int index) {
        FileFragment fragment = FileFragment.newInstance(vehicle.getControllerId(), index, false);
        // commitNow builds the fragment's view at once, so the lookups that follow can find it.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void showsTheDownloadedVehicleImage() throws Exception {
        Vehicle vehicle = currentVehicle();
        // false makes 0 an index over all files, not only the scrollable ones.
        FileHandler mainImage = vehicle.getFileAt(0, false);
        // The file is not loaded yet, so the download awaited below is started by showing the
        // screen.
        assertFalse(mainImage.isLoaded);

        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        show(host, vehicle, 0);
        ImageView image = host.get().findViewById(R.id.file_view_image);
        TestApp.waitFor(() -> mainImage.isLoaded && image.getDrawable() != null);

        // The file's name is the failure message, so a wrong name shows up in the report.
        assertTrue(mainImage.getFile().getName(), mainImage.getFile().getName().equals("0001002_main.JPG") && mainImage.getFile().exists());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, host.get().findViewById(R.id.file_view_spinner).getVisibility());
        assertEquals(View.INVISIBLE, host.get().findViewById(R.id.file_view_error_text).getVisibility());
        assertEquals(View.INVISIBLE, host.get().findViewById(R.id.file_view_video_play_icon).getVisibility());
        EditText description = host.get().findViewById(R.id.file_view_edit_description);
        assertEquals("Main Image", description.getText().toString());
        assertFalse(description.isEnabled());
        TestApp.screenshot(host.get(), "file-fragment");
        host.pause().stop().destroy();
    }

    @Test
    public void aPdfOpensOnceDownloadedAndAVideoPlaysThroughTheFileProvider() throws Exception {
        Vehicle vehicle = currentVehicle();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FileHandler pdf = vehicle.getFileAt(2, false);
        FileFragment pdfPage = show(host, vehicle, 2);

        pdfPage.onMadeVisible(); // still downloading
        // Null means onMadeVisible started no activity while the PDF was still missing.
        assertNull(shadowOf(host.get()).getNextStartedActivity());
        TestApp.waitFor(() -> pdf.isLoaded);
        pdfPage.onMadeVisible();
        // getNextStartedActivity takes the intent off the queue, so the player check below sees
        // only starts that come later.
        Intent viewer = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());

        FileHandler video = vehicle.getFileAt(1, false);
        FileFragment videoPage = show(host, vehicle, 1);
        TestApp.waitFor(() -> video.isLoaded);
        // The video is played by a tap on its image.
        videoPage.getView().findViewById(R.id.file_view_image).performClick();
        Intent player = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("video/*", player.getType());
        assertEquals("content", player.getData().getScheme());
        // The read grant lets the player open the content URI.
        assertTrue((player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream played = host.get().getContentResolver().openInputStream(player.getData())) {
            // Reading the URI back through the content resolver must return every byte of the
            // downloaded file.
            assertEquals(video.getFile().length(), played.readAllBytes().length);
        }
    }
}
