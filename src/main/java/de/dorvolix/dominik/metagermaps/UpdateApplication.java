/*
 * Background task that downloads the new app version from arguments[0] to app-release.apk in the
 * public Downloads folder, the file UpdateChecker removes again, and hands it to the package
 * installer through the app's FileProvider.
 */
package de.dorvolix.dominik.metagermaps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class UpdateApplication extends AsyncTask<String, Integer, File> {
    private final Context context;

    public UpdateApplication(Context context) {
        this.context = context;
    }

    @Override
    protected File doInBackground(String... arguments) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadDir.mkdirs();
        File outputFile = new File(downloadDir, "app-release.apk");
        try {
            FileUtils.copyURLToFile(new URL(arguments[0]), outputFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return outputFile;
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
