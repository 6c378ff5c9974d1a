/*
 * Background task that reports whether a newer app version is published. arguments[0] is the URL
 * of a text file whose first line is the latest version, and arguments[1] is the current version.
 * It first deletes any earlier app-release.apk from the public Downloads folder. The outcome,
 * true, false or null on read failure, is passed to delegate on the UI thread.
 */
package de.dorvolix.dominik.metagermaps;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateChecker extends AsyncTask<String,Integer,Boolean> {
    /**
     * Must be set before execute, since onPostExecute calls it without a check.
     */
    public AsyncResponse delegate=null;

    @Override
    protected Boolean doInBackground(String... arguments) {

        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadDir.mkdirs();
        File outputFile = new File(downloadDir, "app-release.apk");

        if(outputFile.exists()){
            outputFile.delete();
            Log.d("Maps", "File deleted");
        }

        // Get Latest Version Code
        URL versionFile = null;
        try {
            versionFile = new URL(arguments[0]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String currentVersion = arguments[1];

        String latestVersion;
        try{
            BufferedReader in = new BufferedReader(new InputStreamReader(versionFile.openStream()));
            latestVersion = in.readLine();
            in.close();
        }
        catch (Exception e){
            // Any read failure, including a null URL after a malformed address, ends with a null
            // result.
            return null;
        }
        // The versions are compared part by part as numbers, e.g. latest "1.10" against current
        // "1.9" gives true, and equal versions give false. An empty version file or a part that
        // is no number gives null, as a read failure does.
        try {
            String[] latest = latestVersion.split("\\.");
            String[] current = currentVersion.split("\\.");
            for (int part = 0; part < Math.max(latest.length, current.length); part++) {
                int latestPart = part < latest.length ? Integer.parseInt(latest[part].trim()) : 0;
                int currentPart = part < current.length ? Integer.parseInt(current[part].trim()) : 0;
                if (latestPart != currentPart) {
                    return latestPart > currentPart;
                }
            }
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
        return false;

    }

    protected void onPostExecute (Boolean result) {
        delegate.processFinish(result);
    }
}
