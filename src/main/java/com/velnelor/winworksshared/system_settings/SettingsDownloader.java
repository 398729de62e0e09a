/*
 * Sends the login request that fetches the server settings, as a subclass of HttpsAsyncComm.
 * connect builds a JSON body from the saved credentials and device identifiers, then runs the task
 * on the thread pool executor against the loginV2 endpoint. extractResponse parses the JSON reply
 * into a ServerSettings, copies it into the shared context's settings and sets the session
 * cookies. Its boolean result and its error text go back to the parent class.
 */
package com.velnelor.winworksshared.system_settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.HttpsAsyncComm;
import com.velnelor.winworksshared.custom_shared.IHttpsCommDelegate;
import com.velnelor.winworksshared.custom_shared.VelnelorSSLUtilities;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDownloader extends HttpsAsyncComm
{
    public SettingsDownloader(IHttpsCommDelegate delegate)
    {
        super(delegate);
    }

    public void connect()
    {
        try
        {
            String suffix = "ServerService.svc/ServerService/loginV2";

            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the serial default; the endpoint suffix and the body are
            // passed as task parameters.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, suffix, getLoginString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A JSON error here is reported at once through the delegate's commFailed, and the
            // task never executes.
            httpsCommDelegate.get().commFailed(this, "Failed parse before send: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected boolean extractResponse(StringBuilder errorMessage)
    {
        try
        {
            ServerSettings downloadedServerSettings = VelnelorGsonBuilder.createServerGson().fromJson(responseString, ServerSettings.class);

            ServerSettings serverSettings = ContextHolder.getVelnelorContext().getServerSettings();
            // The SSID is saved before update runs, and update leaves lastGoodSSID alone.
            serverSettings.saveCurrentSSID(ContextHolder.getVelnelorContext().getContext());
            serverSettings.update(downloadedServerSettings);

            String duid = ContextHolder.getVelnelorContext().getDuid();
            String appid = ContextHolder.getVelnelorContext().getAppId();
            // The cookies use the session token from the downloaded object, which update has just
            // copied into serverSettings.
            VelnelorSSLUtilities.setCookies(downloadedServerSettings.sessionToken, duid, appid);

            return true;
        }
        catch (Exception e)
        {
            // Any parse or update exception returns false, and its message is appended to
            // errorMessage for the parent class.
            Log.e(this.toString(), "extract server settings failed with :" + e.getLocalizedMessage());
            errorMessage.append(e.getLocalizedMessage());
            return false;
        }
    }

    public static String getLoginString() throws JSONException
    {
        JSONObject json = new JSONObject();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getVelnelorContext().getContext());

        json.put("username", prefs.getString(ContextHolder.getVelnelorContext().getContext().getResources().getString(R.string.pref_username_key), ""));
        // The stored password is ciphertext written by HiddenEditTextPreference and is decrypted
        // here; an empty stored value passes through as "".
        json.put("password", HiddenEditTextPreference.getPlainText(prefs.getString(ContextHolder.getVelnelorContext().getContext().getResources().getString(R.string.pref_password_key), "")));
        json.put("duid", ContextHolder.getVelnelorContext().getDuid());
        json.put("appid", ContextHolder.getVelnelorContext().getAppId());

        return json.toString();
    }
}
