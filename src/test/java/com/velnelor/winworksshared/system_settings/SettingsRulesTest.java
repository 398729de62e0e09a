/*
 * Checks three Connect settings rules under Robolectric, using the test app's default shared
 * preferences. Version strings must compare as dot-separated numbers. The full server address must
 * use https and take the port preference only when the server value carries no port. The password
 * must be stored in the preferences in some other form, while the login JSON carries it exactly as
 * typed.
 */
package com.velnelor.winworksshared.system_settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnelor.winworksinspect.R;
import com.velnelor.winworksinspect.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under Connect: server version checks, the server address, the hidden password.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(ServerSettings.isVarAtLeastVersion("1.60", "1.51"));
        assertTrue(ServerSettings.isVarAtLeastVersion("1.51", "1.51"));
        assertFalse(ServerSettings.isVarAtLeastVersion("1.5", "1.51"));
        // A version with an extra part counts as at least the shorter one, but not the other way
        // round.
        assertTrue(ServerSettings.isVarAtLeastVersion("1.51.1", "1.51"));
        assertFalse(ServerSettings.isVarAtLeastVersion("1.51", "1.51.1"));
        // Parts compare as whole numbers, so 10 beats 9 here, although the text "10.0" sorts
        // before "9.9".
        assertTrue(ServerSettings.isVarAtLeastVersion("10.0", "9.9"));
        // A missing version is expected to give false rather than throw.
        assertFalse(ServerSettings.isVarAtLeastVersion(null, "1.0"));
    }

    @Test
    public void serverUrlTakesThePortPreferenceUnlessTheServerHasOne() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
        prefs.edit().putString(TestApp.app().getString(R.string.pref_server_key), "shop.local")
                .putString(TestApp.app().getString(R.string.pref_port_key), "8443").commit();
        assertEquals("https://shop.local:8443", ServerSettings.getFullServerUrl(TestApp.app()));

        // Only the server key changes, so the port preference still says 8443, yet the port
        // written into the server value must win.
        prefs.edit().putString(TestApp.app().getString(R.string.pref_server_key), "shop.local:9000").commit();
        assertEquals("https://shop.local:9000", ServerSettings.getFullServerUrl(TestApp.app()));
    }

    @Test
    public void passwordIsStoredHiddenAndSentPlain() throws Exception {
        TestApp.pointAt("shop.local", "8443", "s3cret pass");

        String stored = PreferenceManager.getDefaultSharedPreferences(TestApp.app())
                .getString(TestApp.app().getString(R.string.pref_password_key), "");
        // The stored value only has to differ from the typed text; the login JSON must still carry
        // the password unchanged.
        assertNotEquals("s3cret pass", stored);
        assertEquals("s3cret pass", new JSONObject(SettingsDownloader.getLoginString()).getString("password"));
    }
}
