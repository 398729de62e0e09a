/*
 * Holds the settings the server returns at login, plus helpers that read connection preferences.
 * update copies every downloaded field except lastGoodSSID into this instance. SettingsDownloader
 * applies it to the shared context's settings right after saveCurrentSSID. The static helpers
 * build the server URL and timeout from SharedPreferences, and the version checks compare dotted
 * numeric strings part by part. updateJustSessionToken changes the token and refreshes the HTTPS
 * cookies in one call.
 */
package com.velnelor.winworksshared.system_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.VelnelorSSLUtilities;
import com.velnelor.winworksshared.department.Department;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.vendor.Vendor;

import java.math.BigDecimal;
import java.util.Map;

public class ServerSettings
{
    /**
     * When null or empty, canAttemptLazyLogin returns false.
     */
    public String sessionToken;

    public boolean autoDash;

    public Map<String, String> autoText;

    public String carfaxLocCode;
    public String carfaxUrl;

    public String defaultAreaCode;
    public String defaultCity;
    public String defaultState;
    public String defaultZip;

    public Map<String, BigDecimal> laborRates;
    public String shopName;

    public String serverVersion;
    public String serverDatabaseVersion;

    public boolean areInspectionsAuthorized;
    public boolean partsTaxable;

    public Integer hazWasteType;

    public Department defaultDepartment;

    public Vendor defaultVendor;

    public boolean multiWOInsp;

    /**
     * Set only by saveCurrentSSID and not touched by update, so it keeps its value across a
     * settings download.
     */
    public String lastGoodSSID;

    public void update(ServerSettings newSettings)
    {
        this.sessionToken = newSettings.sessionToken;

        this.autoDash = newSettings.autoDash;

        // Maps and objects are assigned by reference, so this instance and newSettings share them
        // afterwards.
        this.autoText = newSettings.autoText;

        this.carfaxLocCode = newSettings.carfaxLocCode;
        this.carfaxUrl = newSettings.carfaxUrl;

        this.defaultAreaCode = newSettings.defaultAreaCode;
        this.defaultCity = newSettings.defaultCity;
        this.defaultState = newSettings.defaultState;
        this.defaultZip = newSettings.defaultZip;

        this.laborRates = newSettings.laborRates;
        this.shopName = newSettings.shopName;
        this.serverVersion = newSettings.serverVersion;
        this.serverDatabaseVersion = newSettings.serverDatabaseVersion;

        this.areInspectionsAuthorized = newSettings.areInspectionsAuthorized;
        this.partsTaxable = newSettings.partsTaxable;

        this.hazWasteType = newSettings.hazWasteType;

        this.defaultDepartment = newSettings.defaultDepartment;

        this.defaultVendor = newSettings.defaultVendor;

        this.multiWOInsp = newSettings.multiWOInsp;
    }

    public void saveCurrentSSID(Context context)
    {
        // Gets the Wi-Fi service through the application context.
        WifiInfo info = ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        lastGoodSSID = info.getSSID();
    }

    public static String getFullServerUrl(Context context)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String baseUrl = prefs.getString(context.getResources().getString(R.string.pref_server_key), "");

        if (baseUrl.contains(":") || baseUrl.contains("/"))
        {
            return "https://" + baseUrl;
        }

        return "https://" + baseUrl + ":" + prefs.getString(context.getResources().getString(R.string.pref_port_key), "");
    }

    public static int getTimeout(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String timeoutString = sharedPref.getString(context.getString(R.string.pref_timeout_key),
                context.getString(R.string.pref_timeout_default));

        // Throws NumberFormatException if the stored timeout is not an integer string.
        return Integer.parseInt(timeoutString);
    }

    public boolean isAtLeastVersion(String version)
    {
        return isVarAtLeastVersion(this.serverVersion, version);
    }

    public boolean isAtLeastDatabaseVersion(String version)
    {
        return isVarAtLeastVersion(this.serverDatabaseVersion, version);
    }

    public boolean canAttemptLazyLogin()
    {
        return sessionToken != null && sessionToken.length() > 0;
    }

    public void updateJustSessionToken(String newSessionToken)
    {
        sessionToken = newSessionToken;
        VelnelorSSLUtilities.setCookies(newSessionToken, ContextHolder.getVelnelorContext().getDuid(),
                ContextHolder.getVelnelorContext().getAppId());
    }

    public static boolean isVarAtLeastVersion(String varVersion, String minVersion)
    {
        // A missing version on either side returns false.
        if (varVersion == null || minVersion == null)
            return false;

        return versionCompare(varVersion, minVersion) >= 0;
    }

    private static Integer versionCompare(String version1, String version2)
    {
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i=0;
        // set index to first non-equal ordinal or length of shortest version string
        while( i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]) )
        {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length)
        {
            // Parts are compared as integers, so a non-numeric part throws NumberFormatException.
            // "1.01" against "1.1" differs as text at i=1 but compares equal here, giving 0.
            Integer diff = Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
            return Integer.signum(diff.intValue());
        }
        else
        {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }
}
