package com.velnelor.winworksinspect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnelor.winworksinspect.main.InspectMainActivity;
import com.velnelor.winworksshared.inspections.Inspection;
import com.velnelor.winworksshared.system_settings.HiddenEditTextPreference;
import com.velnelor.winworksshared.system_settings.SettingsFragment;
import com.velnelor.winworksshared.system_settings.SystemSettingsActivity;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app the way a user does under Robolectric: the host's set-up, the stand-in server,
 * waiting for the app's background calls, and screenshots.
 */
public final class TestApp {
    public static final String USER = "tech";
    public static final String PASSWORD = "inspect123";

    private TestApp() {}

    /**
     * On Android the platform's BouncyCastle serves PBEWithMD5AndDES; under Robolectric it is put
     * first the same way.
     */
    public static void hostSetUp() {
        if (!"BC".equals(Security.getProviders()[0].getName())) {
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Statics live as long as the process; here the process (the JVM) outlives each test's app,
     * its data folder and its screens: the app's inspection and vehicle folders, FileProvider's
     * roots, and LocalBroadcastManager with the receivers of earlier tests' screens.
     */
    public static void freshStatics() {
        ReflectionHelpers.setStaticField(Inspection.class, "inspectionFolder", null);
        ReflectionHelpers.setStaticField(com.velnelor.winworksshared.vehicle.Vehicle.class, "vehicleFolder", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    public static ActivityController<InspectMainActivity> launch() {
        hostSetUp();
        freshStatics();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<InspectMainActivity> controller = Robolectric.buildActivity(InspectMainActivity.class).setup();
        idle();
        return controller;
    }

    /** A fresh copy of the stand-in's data for each run. */
    public static StandInServer startServer() throws Exception {
        Path work = Files.createTempDirectory(Paths.get("target"), "standin");
        Path data = work.resolve("shop-data.json");
        Files.copy(Paths.get("stubs/server/shop-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        return StandInServer.start(0, data);
    }

    /** Points the server preferences at the server, as a user types them in System Settings. */
    public static void pointAt(String host, String port, String password) {
        hostSetUp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit()
                .putString(app().getString(R.string.pref_server_key), host)
                .putString(app().getString(R.string.pref_port_key), port)
                .putString(app().getString(R.string.pref_username_key), USER)
                .putBoolean(app().getString(R.string.pref_selfsigned_certs_key), true)
                .commit();
        ActivityController<SystemSettingsActivity> settings = Robolectric.buildActivity(SystemSettingsActivity.class).setup();
        SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.settings_preferences);
        ((HiddenEditTextPreference) fragment.findPreference(app().getString(R.string.pref_password_key))).setText(password);
        settings.pause().stop().destroy();
    }

    /** Opens System Settings from Home's button, as the user does. */
    public static ActivityController<SystemSettingsActivity> openSettings(Activity main) {
        main.findViewById(R.id.btn_home_sys_settings).performClick();
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SystemSettingsActivity.class, intent).setup();
    }

    /** Taps the Connect entry of System Settings. */
    public static void tapConnect(SystemSettingsActivity settings) {
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_preferences);
        android.widget.ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof com.velnelor.winworksshared.system_settings.ConnectPseudoPreference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no Connect entry");
    }

    /** Starts the stand-in, points the app at it and connects through System Settings. */
    public static StandInServer connected(Activity main) throws Exception {
        StandInServer server = startServer();
        pointAt("127.0.0.1", String.valueOf(server.port()), PASSWORD);
        ActivityController<SystemSettingsActivity> settings = openSettings(main);
        tapConnect(settings.get());
        waitForDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settings.pause().stop().destroy();
        // Closing System Settings hands Home its result, as Android does.
        shadowOf(main).receiveResult(settings.get().getIntent(), Activity.RESULT_CANCELED, null);
        idle();
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background calls finish and their results reach the main thread. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Waits for a dialog other than a progress spinner and returns it. */
    public static AlertDialog waitForDialog() {
        waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
        });
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String dialogMessage(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    public static void tapRow(android.widget.ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Vehicle tab: finds the vehicle by its VIN and taps it, as the user does. */
    public static void openVehicle(Activity main, String vin) {
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        idle();
        android.widget.EditText field = ((com.velnelor.winworksshared.custom_shared.TextInputRowWithButton) main.findViewById(R.id.find_vehicle_vin_input)).editText;
        field.setText(vin);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        tapRow(main, R.id.vehicle_list_list, 0);
    }

    /** Taps row [position] of the list with this id once the app shows it. */
    public static void tapRow(Activity main, int listId, int position) {
        waitFor(() -> main.findViewById(listId) != null);
        tapRow(main.findViewById(listId), position);
    }

    public static String tabTitle(Activity activity, int index) {
        return ((TextView) activity.getActionBar().getTabAt(index).getCustomView().findViewById(R.id.tab_title)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Draws the activity's window into target/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
