/*
 * Lets the page start and follow offline-area jobs and manage installed areas. downloadArea and
 * checkForAreaUpdates each store a new Downloader in the downloader field and run it on its own
 * thread. The progress, error, finish and cancel handlers then read that field. The field is only
 * ever set to a non-null job, so after the first area job the inherited extract state is never
 * reported again. The area list, rename and remove calls look up the TileRenderer through
 * MainActivity's TileRendererManager on every call.
 */
package de.dorvolix.dominik.metagermaps;

import android.view.Window;
import android.webkit.JavascriptInterface;

import de.dorvolix.dominik.metagermaps.util.androidUtil.PropertyLoader;
import de.dorvolix.dominik.metagermaps.webview.MapsJavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.FileUtils;

/**
 * The "android" bridge of MainActivity: the area downloads of Downloader and the areas of the
 * TileRenderer, on top of the older handlers of MapsJavascriptInterface. The progress handlers
 * answer for the running Downloader and else for the older extract download.
 */
public class WebAppInterface extends MapsJavascriptInterface {
    private final MainActivity mainActivity;
    private final Window window;
    /**
     * Newest area job. It is null until the page first starts one. A later call replaces it
     * without stopping the job that is already running, so only the newest job can be followed or
     * cancelled.
     */
    private Downloader downloader = null;

    /**
     * The activity arrives twice. The context parameter goes to the superclass, and mainActivity
     * is kept here for file paths, properties and the renderer.
     */
    public WebAppInterface(MainActivity context, Window window, MainActivity mainActivity) {
        super(context);
        this.mainActivity = mainActivity;
        this.window = window;
    }

    /**
     * Removes the tmp folder under the app's external files dir, together with everything in it.
     * If that folder is missing, or the path is a plain file, nothing happens.
     */
    public void cleanUpDownloadDir() throws IOException {
        File tmpDir = new File(mainActivity.getExternalFilesDir(null), "tmp");
        if (tmpDir.exists() && tmpDir.isDirectory()) {
            FileUtils.deleteDirectory(tmpDir);
        }
    }

    public Downloader getDownloader() {
        return downloader;
    }

    /**
     * Reads the key through PropertyLoader with the activity as context. A failed read returns
     * null instead of throwing, so callers must be ready for null.
     */
    public String getProperty(String key) {
        try {
            return PropertyLoader.getProperty(key, mainActivity);
        } catch (IOException e) {
            return null;
        }
    }

    @JavascriptInterface
    public void downloadArea(String path, String jsonData) {
        // Every call builds a fresh Downloader on a new thread. From then on the getters below
        // report that job.
        downloader = new Downloader(path, jsonData, mainActivity.getApplicationContext(), mainActivity);
        new Thread(downloader).start();
    }

    @JavascriptInterface
    public void checkForAreaUpdates() {
        downloader = new Downloader(mainActivity.getApplicationContext(), mainActivity);
        new Thread(downloader).start();
    }

    @JavascriptInterface
    public long getStage() {
        // Like the handlers that follow, this prefers the stored Downloader and falls back to the
        // inherited extract download only while no area job was ever started.
        return downloader != null ? downloader.getStage() : super.getStage();
    }

    @JavascriptInterface
    public long getMaxStage() {
        return downloader != null ? downloader.getMaxStage() : super.getMaxStage();
    }

    @JavascriptInterface
    public String getDownloadStatusMessage() {
        return downloader != null ? downloader.createStatusMessage() : super.getDownloadStatusMessage();
    }

    @JavascriptInterface
    public String getError() {
        return downloader != null ? downloader.getError() : super.getError();
    }

    @JavascriptInterface
    public boolean isDownloadFinished() {
        return downloader != null ? downloader.isFinished() : super.isDownloadFinished();
    }

    @JavascriptInterface
    public void cancelDownload() {
        if (downloader != null) {
            // The message given here is the text that the Downloader's getError returns after the
            // cancel. AreaTest expects exactly this string.
            downloader.shouldStop(true, "Download abgebrochen!");
        } else {
            super.cancelDownload();
        }
    }

    @JavascriptInterface
    public String getDownloadedAreas() throws UnsupportedEncodingException {
        // Each call asks the manager for its current renderer instead of keeping one, so the
        // answer follows whichever renderer is active.
        return mainActivity.getTileRendererManager().getTileRenderer().getDownloadedAreaInfoAsJSON();
    }

    @JavascriptInterface
    public boolean renameArea(String oldName, String newName) {
        return mainActivity.getTileRendererManager().getTileRenderer().renameArea(oldName, newName);
    }

    @JavascriptInterface
    public boolean removeArea(String name) throws IOException {
        return mainActivity.getTileRendererManager().getTileRenderer().removeArea(name);
    }
}
