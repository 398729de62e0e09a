package com.velnelor.winworksshared.custom_shared;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.system_settings.ServerSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the primary entity in charge of the basic Velnelor server communications. It will pass
 * the function arguments of this command to the handler and then send this information to the server.
 * It will handle both downloads and uploads of data, and multiple comms can toss on this same definition
 * by overriding the accessor methods.
 */
public class HttpsAsyncComm extends AsyncTask<Object, String, String> implements ICancelable
{
    //reference storing
    protected WeakReference<IHttpsCommDelegate> httpsCommDelegate;

    //lazy login specific information
    private boolean attemptingLazyLogin = false;
    private LazyLoginTask lazyLoginTask = null;

    //a place to store the received response and a place to store the upload bytes. If any string to
    //be interpreted, this is where it should be directed to
    protected String responseString;
    protected byte[] outBytes;

    public Constants.CommType commType;

    /** Primary constructor. */
    public HttpsAsyncComm(IHttpsCommDelegate delegate){
        httpsCommDelegate = new WeakReference<>(delegate);
        commType = Constants.CommType.Download;
    }

    //this comm has been canceled externally. If there is an active lazy login task, then it needs
    //to be canceled as well
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (lazyLoginTask != null) {
            lazyLoginTask.cancel(true);
        }
    }

    @Override
    protected String doInBackground(Object... objects) {
        return executeSync(objects);
    }

    public String executeSync(Object... objects) {
        HttpsURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            URL url = new URL(getUrlString(objects[0]));
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            //set the timeouts and caching, and then expect a simple json header
            int uploadBytes = prepUploadBytes(objects[1]);
            if (uploadBytes > 0){
                //the upload of this item is reliant on the length of the information that is going
                //to be sent.
                urlConnection.setFixedLengthStreamingMode(uploadBytes);
            }
            else{
                //without a known upload length the body is streamed in chunks
                urlConnection.setChunkedStreamingMode(0);
            }

            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(ServerSettings.getTimeout(ContextHolder.getVelnelorContext().getContext()) * 1000);
            urlConnection.setConnectTimeout(ServerSettings.getTimeout(ContextHolder.getVelnelorContext().getContext()) * 1000);
            urlConnection.setRequestProperty("Content-Type", getContentType());

            setupSSLHandling(urlConnection);

            //looser to be safe
            if (isCancelled()) {
                return null;
            }

            //make our comm
            out = new BufferedOutputStream(urlConnection.getOutputStream());
            writeStream(out, objects[1]);
            out.close();
            outBytes = null;

            //looser to be safe
            if (isCancelled()) {
                return null;
            }

            //ensure that the url host is still the same as this was intended to be, otherwise we
            //go ahead and say that this url has be redirected, and the comm failed
            if (!url.getHost().equals(urlConnection.getURL().getHost())){
                return ContextHolder.getVelnelorContext().getContext().getString(R.string.comm_redirect_error) + urlConnection.getURL().getHost();
            }

            //otherwise handle the response code - if in the correct domain
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(urlConnection.getErrorStream());
                return handleError(in, urlConnection);
            }

            in = new BufferedInputStream(urlConnection.getInputStream());

            //looser to be safe
            if (isCancelled()) {
                return null;
            }

            return handleInputStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(toString(), "httpsComm.doInBackground exception: " + (e.getLocalizedMessage() == null ? "Generic Error of " + e.getClass() : e.getLocalizedMessage()));
            return (e.getLocalizedMessage() == null ? "Generic Error of " + e.getClass() : e.getLocalizedMessage());
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if (in != null) {
                try { in.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Converts the upload parameter to the bytes to be sent.
     * @param param the string to upload
     * @return the number of bytes to upload
     */
    protected int prepUploadBytes(Object param){
        outBytes = ((String)param).getBytes(StandardCharsets.UTF_8);
        return outBytes.length;
    }

    /**
     * convenience method for setting up the ssl handling if allowed (self certs)
     * @param urlConnection to setup the ssl handling for
     */
    protected void setupSSLHandling(HttpsURLConnection urlConnection) {
        if (PreferenceManager.getDefaultSharedPreferences(ContextHolder.getVelnelorContext().getContext()).getBoolean(ContextHolder.getVelnelorContext().getContext().getResources().getString(R.string.pref_selfsigned_certs_key), false)) {
            urlConnection.setHostnameVerifier(VelnelorSSLUtilities.getHostnameVerifier());
            urlConnection.setSSLSocketFactory(VelnelorSSLUtilities.getOpenSelfSignedSocketFactory());
        }
    }

    /**
     * The overridable content type for this comm. Defaults to a simple Json, but other items might
     * have a file or image associated with it that needs to be handled
     * @return the content type for constructing the file information
     */
    protected String getContentType() {
        return "application/json;charset=UTF-8";
    }

    /**
     * The url string to comm from may also be overridden. Should be changed along with getContentType()
     * @return the comm url
     */
    protected String getUrlString(Object param) {
        return ServerSettings.getFullServerUrl(ContextHolder.getVelnelorContext().getContext()) + "/" + param;
    }

    protected void writeStream(BufferedOutputStream out, Object param) throws IOException {
       out.write(outBytes);
    }

    /**
     * Method that should call in order to handle the input string for this comm. If desired to be
     * handled differently that a String conversion, then just override this function,
     * making sure to verify that it isn't cancelled() while handling input streams.
     */
    protected String handleInputStream(BufferedInputStream in) throws IOException {
        //we have a string, so let's convert to a string and handle the response information
        responseString = IOUtils.toString(in, StandardCharsets.UTF_8);

        //an empty response is reported as an error
        if (responseString == null || responseString.length() == 0) {
            return ContextHolder.getVelnelorContext().getContext().getString(R.string.empty_response_error);
        }

        StringBuilder out = new StringBuilder();
        if (extractResponse(out)) {
            responseString = null;
            return null;
        } else {
            responseString = null;
            return out.toString();
        }
    }

    /**
     * Interprets responseString; must be implemented in the subclass.
     * @param out receives the error message if the response could not be handled
     * @return true if the response was handled successfully, false otherwise
     */
    protected boolean extractResponse(StringBuilder out){
        throw new UnsupportedOperationException("this method must be implemented in the subclass");
    }

    /**
     * Attempts to get the cause information out of a 'standard error' from velnelor. Most operations should fit into this
     * @param in buffer that the stream was upon
     * @param urlConnection comm that was attempted
     * @return gotten string (and it should assuredly contain something)
     */
    private String handleError(BufferedInputStream in, HttpsURLConnection urlConnection) throws IOException {
        //at this point the 'error stream' may be the 'expected' item of 'error message'.
        //if this isn't the case, then the error message response is returned.
        String errString = IOUtils.toString(in, StandardCharsets.UTF_8);
        if (errString == null || errString.length() <= 0) {
            return urlConnection.getResponseMessage();
        }

        StringBuilder out = new StringBuilder();
        if (containsExpectedErrors(errString, out)) {
            if (LazyLoginTask.shouldAttemptLazyLogin(errString)) {
                lazyLoginTask = new LazyLoginTask(null, this);
                try {
                    lazyLoginTask.attemptLazyLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ContextHolder.getVelnelorContext().getContext().getString(R.string.lazy_login_failure) + e.getLocalizedMessage();
                }
                attemptingLazyLogin = true;
                return "";
            }
            return out.toString();
        } else {
            return urlConnection.getResponseMessage();
        }
    }

    /**
     * checks the received string for the expected error messaging.
     * @param errString string to be searched
     * @param out error message to be passed along to the cancel() call
     * @return true if found, false otherwise
     */
    private boolean containsExpectedErrors(String errString, StringBuilder out) {
        if (errString.contains("<Message>k__BackingField")) {
            try {
                JSONObject jsonObject = new JSONObject(errString);
                String errorMsg = (String) jsonObject.get("<Message>k__BackingField");
                out.append(errorMsg);
            } catch (JSONException ignored) {
                Log.e(toString(), "containsExpectedErrors: " + errString);
                out.append(ContextHolder.getVelnelorContext().getContext().getString(R.string.standard_error_parse_failure_msg));
            }
            return true;
        } else {
            return false;
        }
    }

    //all async task operations happen here
    @Override
    protected void onPostExecute(String error) {
        if (attemptingLazyLogin) {
            //lazy login task is doing what it must do now
        } else {
            finishUp(error);
        }
    }

    /**
     * means that its time to notify the caller of this to wrap it up.
     * @param errString error that happened - null if success
     */
    protected void finishUp(String errString){
        //the delegate is only weakly held, so it may already be gone
        final IHttpsCommDelegate delegate = httpsCommDelegate.get();
        if (delegate == null){
            return;
        }
        if (errString == null){
            delegate.finishedComm(this);
        }
        else{
            delegate.commFailed(this, errString);
        }
    }
}
