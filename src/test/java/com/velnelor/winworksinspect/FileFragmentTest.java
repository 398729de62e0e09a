package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import java.util.Collections;

import standin.StandInServer;

/**
 * Job 23: the shared file screen, hosted in a plain activity (no route in the app opens it), shows
 * the current vehicle's main image after downloading it from the server.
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

    @Test
    public void showsTheDownloadedVehicleImage() throws Exception {
        server = TestApp.connected(TestApp.launch().get());
        // The vehicle as the find screen gets it, made current as a tap on its row does.
        boolean[] done = {false};
        VehicleListDownloader downloader = new VehicleListDownloader(new IHttpsCommDelegate() {
            public void finishedComm(HttpsAsyncComm asyncComm) { done[0] = true; }
            public void commFailed(HttpsAsyncComm asyncComm, String errorMessage) { throw new AssertionError(errorMessage); }
        });
        downloader.lookupVehicles(Collections.singletonMap("vin", "3C6UR5DL1HG512345"));
        TestApp.waitFor(() -> done[0]);
        Vehicle vehicle = downloader.getVehicles().get(0);
        ContextHolder.getVelnelorContext().resetVehicleAndWO(vehicle, null);
        FileHandler mainImage = vehicle.getFileAt(0, false);
        assertFalse(mainImage.isLoaded);

        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FileFragment.newInstance(vehicle.getControllerId(), 0, false)).commitNow();
        ImageView image = host.get().findViewById(R.id.file_view_image);
        TestApp.waitFor(() -> mainImage.isLoaded && image.getDrawable() != null);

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
}
