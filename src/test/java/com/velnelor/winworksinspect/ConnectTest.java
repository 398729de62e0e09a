/*
 * Tests connecting to the shop server from the settings screen under Robolectric. Each test
 * launches the main activity, starts a local test server, points the app's settings at it with a
 * password, opens settings and taps Connect. It then waits for the dialog that reports the outcome
 * and checks that dialog and the connection state. The server is kept in a field so that
 * stopServer can stop it after every test, whether it passed or failed.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velnelor.winworksinspect.main.InspectMainActivity;
import com.velnelor.winworksshared.custom_shared.TextInputRowWithButton;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.system_settings.SystemSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Jobs 2 to 5: Home, System Settings, Connect and the lazy login, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void connectShowsTheShopOnSettingsAndHome() throws Exception {
        ActivityController<InspectMainActivity> main = TestApp.launch();
        server = TestApp.startServer();
        TestApp.pointAt("127.0.0.1", String.valueOf(server.port()), TestApp.PASSWORD);
        ActivityController<SystemSettingsActivity> settings = TestApp.openSettings(main.get());
        assertTrue(TestApp.text(settings.get(), R.id.settings_status).startsWith("Not connected. Your device name is "));

        TestApp.tapConnect(settings.get());
        AlertDialog done = TestApp.waitForDialog();

        // On success the dialog shows the success string, then a space, then the shop name the
        // server reports.
        assertEquals(settings.get().getString(R.string.settings_success_msg) + " Maple Street Auto Repair", TestApp.dialogMessage(done));
        assertTrue(TestApp.text(settings.get(), R.id.settings_status).startsWith("Connected to Maple Street Auto Repair."));
        settings.pause().stop().destroy();
        // Delivers the settings result to the main activity, as closing settings would, so the
        // home status is read only after main has handled it.
        shadowOf(main.get()).receiveResult(settings.get().getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("Connected to Maple Street Auto Repair", TestApp.text(main.get(), R.id.home_status_text));
    }

    @Test
    public void selfSignedCertificateIsRefusedUntilAllowed() throws Exception {
        ActivityController<InspectMainActivity> main = TestApp.launch();
        server = TestApp.startServer();
        TestApp.pointAt("127.0.0.1", String.valueOf(server.port()), TestApp.PASSWORD);
        // With the self-signed certificate preference removed, its default applies and Connect
        // must fail. The dialog then lacks the shop name and the context stays disconnected.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
                .remove(TestApp.app().getString(R.string.pref_selfsigned_certs_key)).commit();
        ActivityController<SystemSettingsActivity> settings = TestApp.openSettings(main.get());

        TestApp.tapConnect(settings.get());
        AlertDialog refused = TestApp.waitForDialog();

        assertFalse(TestApp.dialogMessage(refused).contains("Maple Street Auto Repair"));
        assertFalse(ContextHolder.getVelnelorContext().isConnected());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        ActivityController<InspectMainActivity> main = TestApp.launch();
        server = TestApp.startServer();
        TestApp.pointAt("127.0.0.1", String.valueOf(server.port()), "not-the-password");
        ActivityController<SystemSettingsActivity> settings = TestApp.openSettings(main.get());

        TestApp.tapConnect(settings.get());
        AlertDialog failed = TestApp.waitForDialog();

        // The dialog shows the server's own error text, unchanged.
        assertEquals("The user name or password is not correct.", TestApp.dialogMessage(failed));
        assertTrue(!ContextHolder.getVelnelorContext().isConnected());
    }

    @Test
    public void expiredSessionLogsInAgainAndTheNextCallWorks() throws Exception {
        ActivityController<InspectMainActivity> main = TestApp.launch();
        server = TestApp.connected(main.get());
        String oldToken = ContextHolder.getVelnelorContext().getServerSettings().sessionToken;
        // The server drops its sessions, so the token the app holds is no longer accepted on the
        // next call.
        server.forgetSessions();
        // Selecting tab 1 through the action bar and then idling the looper shows the screen that
        // holds the VIN input before it is looked up.
        main.get().getActionBar().selectTab(main.get().getActionBar().getTabAt(1));
        TestApp.idle();
        EditText vin = ((TextInputRowWithButton) main.get().findViewById(R.id.find_vehicle_vin_input)).editText;

        vin.setText("1FTFW1E50KFA12345");
        vin.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search meets the stale session; the app logs in again, tells the user and ends up
        // with a different token.
        AlertDialog renewed = TestApp.waitForDialog();

        assertTrue(TestApp.dialogMessage(renewed).startsWith("Your session with the shop server had expired and has been renewed."));
        assertNotEquals(oldToken, ContextHolder.getVelnelorContext().getServerSettings().sessionToken);
        renewed.dismiss();
        // The repeated search now uses the new token and must reach the vehicle list.
        vin.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.waitFor(() -> main.get().findViewById(R.id.vehicle_list_list) != null);
    }
}
