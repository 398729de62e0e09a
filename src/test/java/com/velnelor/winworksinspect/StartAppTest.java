/*
 * Checks the app's first screen and its camera-permission flow under Robolectric. The first test
 * goes through TestApp.launch, which grants the camera and photo permissions beforehand, so the
 * Home screen and its tabs come up directly. The other two tests build the activity without any
 * grants, so setup leaves a camera request pending. Robolectric records permission requests but
 * never answers them, so these tests answer by calling onRequestPermissionsResult themselves. The
 * tab count shows where the flow stands: zero while the camera is refused and three once both
 * permissions are granted.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.velnelor.winworksinspect.main.InspectMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 1, the start. This is also the README's start command: with -Dstandin.server=HOST:PORT the
 * server preferences point at that server before the app opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartAppTest {

    @Test
    public void startsOnHomeWithThreeTabs() throws Exception {
        // The property is optional; when it is absent or has no colon, the app keeps whatever
        // server preferences it already holds.
        String server = System.getProperty("standin.server");
        if (server != null && server.contains(":")) {
            // Splitting at the last colon gives host and port, e.g. "myhost:8443" becomes host
            // "myhost" and port "8443". This must run before launch so the activity starts with
            // these preferences.
            TestApp.pointAt(server.substring(0, server.lastIndexOf(':')), server.substring(server.lastIndexOf(':') + 1), TestApp.PASSWORD);
        }
        // launch grants both permissions, idles the main looper and hands back the set-up
        // activity, so the tabs exist by now.
        InspectMainActivity activity = TestApp.launch().get();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals("Home", TestApp.tabTitle(activity, 0));
        assertEquals("Vehicle", TestApp.tabTitle(activity, 1));
        assertEquals("Work Order", TestApp.tabTitle(activity, 2));
        // The status text is compared with the app's own default string resource rather than a
        // literal.
        assertEquals(activity.getString(R.string.home_default_status), TestApp.text(activity, R.id.home_status_text));
        assertEquals("v.1.5.0", TestApp.text(activity, R.id.lbl_version));
        assertTrue(activity.findViewById(R.id.btn_home_sys_settings).isShown());
        // Writes target/start-screen.png; the fixed screen qualifier gives the decor view a real
        // width and height to draw into.
        TestApp.screenshot(activity, "start-screen");
    }

    @Test
    public void refusedCameraOffersRetry() {
        TestApp.hostSetUp();
        // Built directly rather than through TestApp.launch, so nothing is granted and setup
        // leaves a camera request with request code 0.
        InspectMainActivity activity = Robolectric.buildActivity(InspectMainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // A first refusal: Android still lets the app explain and ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // A denial with a rationale allowed should lead to the Retry dialog checked below.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it without a
        // choice.
        assertFalse(shadowOf(dialog).isCancelable());
        // No tabs are built while the camera is refused.
        assertEquals(0, activity.getActionBar().getTabCount());
    }

    @Test
    public void cameraGrantedInSettingsAsksForPhotosNext() {
        TestApp.hostSetUp();
        // The controller is kept so the activity can later be paused and resumed as if returning
        // from another screen.
        ActivityController<InspectMainActivity> controller = Robolectric.buildActivity(InspectMainActivity.class).setup();
        InspectMainActivity activity = controller.get();
        // "Don't ask again": Android gives no rationale, and the dialog offers the settings screen.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Robolectric only records the started screen and does not run it, so the test plays the
        // user's part next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // There the user allows the camera only, and comes back.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming is what the activity sees when the user comes back. With the camera
        // now granted, it asks next for photos with request code 2.
        controller.pause().resume();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        shadowOf(TestApp.app()).grantPermissions(request.requestedPermissions);
        // The shadow grants are made first so that later permission checks agree with the results
        // passed here.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(3, activity.getActionBar().getTabCount());
    }
}
