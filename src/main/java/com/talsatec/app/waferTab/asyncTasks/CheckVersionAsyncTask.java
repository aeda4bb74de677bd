/*
 * Fetches a JSON version descriptor over HTTPS on a background thread and acts on it on the UI
 * thread. doInBackground returns the parsed object, or null on any failure, and onPostExecute does
 * nothing when it gets null. Otherwise it stores the voice-call flag, compares the reported
 * version with the local one segment by segment, and shows an update popup on the current activity
 * when the reported version is higher.
 */
package com.talsatec.app.waferTab.asyncTasks;

import android.os.AsyncTask;

import com.talsatec.MainApplication;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.utils.AppUpdatePopUp;
import com.talsatec.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CheckVersionAsyncTask extends AsyncTask<Void, Void, JSONObject> {
    private static final String TAG = "CheckVersionAsyncTask";

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpsURLConnection urlConnection = null;
        try {
            // The endpoint can be overridden with the wafer.version.url system property; otherwise
            // the built-in address is used.
            URL url = new URL(System.getProperty("wafer.version.url", "https://chat.app.example/static/version/json/android"));
            urlConnection = (HttpsURLConnection) url.openConnection();
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which does not affect JSON parsing, and
            // try-with-resources closes the reader before parsing starts.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Logger.debug(TAG, "CheckVersionTask", e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (jsonObject != null) {
            boolean voiceCallEnabled = jsonObject.optBoolean("voice_call", false);
            // The voice-call preference is saved before the version comparison and regardless of
            // its outcome; a missing key turns it off.
            MainApplication.getAppPreferences().setVoiceCallEnabled(voiceCallEnabled);
            boolean isForceUpgrade = jsonObject.optBoolean("force_upgrade");
            String currentVersion = "1.2.9";
            // Anything after a hyphen, such as a build suffix, is dropped before comparing.
            String[] warr = currentVersion.split("-");
            currentVersion = warr[0];
            // Without a version key the local version is used, so the comparison finds no upgrade.
            String newVersion = jsonObject.optString("version", currentVersion);
            String[] cv = currentVersion.split("\\.");
            String[] nv = newVersion.split("\\.");
            boolean flag = false;
            try {
                for (int i = 0; i < nv.length; i++) {
                    if (i < cv.length) {
                        int cvNo = Integer.valueOf(cv[i]);
                        int nvNo = Integer.valueOf(nv[i]);
                        if (cvNo > nvNo) {
                            return;
                        } else if (nvNo > cvNo) {
                            flag = true;
                            break;
                        }
                    } else if (Integer.valueOf(nv[i]) > 0) {
                        flag = true;
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                Logger.debug(TAG, "CheckVersionTask", e);
                return;
            }

            if (flag) {
                BaseActivity currentActivity = MainApplication.getInstance().getCurrentActivity();
                // With no current activity the update prompt is skipped and not retried.
                if (currentActivity != null) {
                    AppUpdatePopUp appUpdatePopUp = new AppUpdatePopUp(currentActivity, isForceUpgrade);
                    appUpdatePopUp.show();
                }
            }
        }
    }
}
