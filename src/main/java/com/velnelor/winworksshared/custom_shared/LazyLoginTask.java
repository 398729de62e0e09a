package com.velnelor.winworksshared.custom_shared;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.system_settings.SettingsDownloader;

import org.json.JSONException;

public class LazyLoginTask extends HttpsAsyncComm {

    /**
     * Checks whether the error reports an invalid session token and a lazy login is allowed.
     * @return true if a lazy login attempt should be made
     */
    public static boolean shouldAttemptLazyLogin(String errorString) {
        return errorString.contains("Invalid session token.") && ContextHolder.getVelnelorContext().getServerSettings().canAttemptLazyLogin();
    }

    private final HttpsAsyncComm originalTask;

    public LazyLoginTask(IHttpsCommDelegate delegate, HttpsAsyncComm originalTask) {
        super(delegate);
        this.originalTask = originalTask;
    }

    public void attemptLazyLogin() throws JSONException {
        //runs on the thread pool so it doesn't wait behind other async tasks
        executeOnExecutor(THREAD_POOL_EXECUTOR, "ServerService.svc/ServerService/loginlite",
                SettingsDownloader.getLoginString());
    }

    @Override
    protected boolean extractResponse(StringBuilder out) {
        //gson goodness
        String session = VelnelorGsonBuilder.createServerGson().fromJson(responseString, String.class);

        //a non-empty session token means the login succeeded
        if (session.length() > 0) {
            ContextHolder.getVelnelorContext().getServerSettings().updateJustSessionToken(session);
            return true;
        }

        return false;
    }

    @Override
    protected void onPostExecute(String error) {
        //a null result means the lazy login succeeded; either way the original task is finished
        if (error == null) {
            originalTask.finishUp(ContextHolder.getVelnelorContext().getContext().getString(R.string.lazy_login_success));
        } else {
            originalTask.finishUp(ContextHolder.getVelnelorContext().getContext().getString(R.string.lazy_login_failure) + error);

        }
    }
}
