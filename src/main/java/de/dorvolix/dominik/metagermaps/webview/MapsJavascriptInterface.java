/*
 * Bridge object whose @JavascriptInterface methods the map page calls from JavaScript. Extract
 * listing, renaming and removal go to ExtractManager, network checks go to ConnectivityUtil, and
 * download start, progress and cancel all go to the single DownloadManager held by this object.
 * The WebView calls these methods on a background thread, so anything that touches the activity or
 * window is posted with runOnUiThread. destroy is not exposed to the page and must be called by
 * the owner to release the DownloadManager.
 */
package de.dorvolix.dominik.metagermaps.webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import de.dorvolix.dominik.metagermaps.MainActivity;
import de.dorvolix.dominik.metagermaps.tiles.database.ExtractManager;
import de.dorvolix.dominik.metagermaps.tiles.download.DownloadManager;
import de.dorvolix.dominik.metagermaps.tiles.download.FontDownloader;
import de.dorvolix.dominik.metagermaps.util.androidUtil.ConnectivityUtil;

import java.io.IOException;

public class MapsJavascriptInterface {

    /**
     * Several methods cast this to MainActivity, so it must be that activity; any other Context
     * throws ClassCastException there.
     */
    private Context context;
    /**
     * One instance serves every download call, so its progress getters report the download started
     * through this object.
     */
    private DownloadManager downloadManager;

    public MapsJavascriptInterface(Context applicationContext){
        this.context = applicationContext;
        this.downloadManager = new DownloadManager(applicationContext);
    }

    public void destroy(){
        downloadManager.destroy();
    }

    @JavascriptInterface
    public String getExtractList(){
        return ExtractManager.getDownloadedAreasAsJSON(context);
    }

    /**
     * The returned boolean is passed straight to the page.
     */
    @JavascriptInterface
    public boolean renameExtract(String oldName, String newName){
        return ExtractManager.renameExtract(oldName,newName,context);
    }

    @JavascriptInterface
    public boolean removeExtract(String name){
        return ExtractManager.removeExtract(name,context);
    }

    @JavascriptInterface
    public boolean isWireless(){
        return ConnectivityUtil.isWireless(context);
    }

    @JavascriptInterface
    public boolean isInternetAvailable() {
        return ConnectivityUtil.internetIsAvailable(context);
    }

    @JavascriptInterface
    public long getExpectedDownloadSize(double minLon, double minLat, double maxLon, double maxLat){
        // The bounds are passed on unchanged in lon/lat order: min lon, min lat, max lon, max lat.
        return downloadManager.getExpectedDownloadSize(minLon, minLat, maxLon, maxLat);
    }

    @JavascriptInterface
    public boolean downloadTilesInLonLatBounds(double minLon, double minLat, double maxLon, double maxLat, String downloadName) {
        return downloadManager.downloadTilesInLonLatBounds(minLon, minLat, maxLon, maxLat, downloadName);
    }

    /**
     * reloadMapFiles runs on the UI thread because this call arrives on the WebView's background
     * thread.
     */
    @JavascriptInterface
    public void updateOfflineData(){
        ((MainActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)context).reloadMapFiles();
            }
        });
    }

    /**
     * Returns true only when the fonts are already on disk. A call that starts a download returns
     * false, and so does one that fails with an IOException, which is only printed.
     */
    @JavascriptInterface
    public boolean downloadFonts() {
        FontDownloader fontDownloader = new FontDownloader(context);
        try {
            if(!fontDownloader.alreadyDownloaded()){
                fontDownloader.downloadFonts(context);
            }else{
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On API 28 and above, getLongVersionCode is used, which also holds the major version part;
     * older releases widen the int versionCode. A lookup failure returns 0.
     */
    @JavascriptInterface
    public long getVersionCode() {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pInfo.getLongVersionCode();
            }else{
                return pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @JavascriptInterface
    public void cancelDownload() {
        downloadManager.cancelDownload();
    }

    @JavascriptInterface
    public double getDownloadPercentage() {
        return downloadManager.getDownloadPercentage();
    }

    @JavascriptInterface
    public String getDownloadStatusMessage() {
        return downloadManager.getDownloadStatusMessage();
    }

    @JavascriptInterface
    public boolean isDownloadFinished(){
        return downloadManager.isDownloadFinished();
    }

    /**
     * The stage and max stage are read separately, so the page can show "stage n of m".
     */
    @JavascriptInterface
    public long getStage(){
        return downloadManager.getStage();
    }

    @JavascriptInterface
    public long getMaxStage(){
        return downloadManager.getMaxStage();
    }

    /**
     * The flag is inverted: false adds FLAG_KEEP_SCREEN_ON so the screen stays on, true clears it;
     * the window and the toast both need the UI thread.
     */
    @JavascriptInterface
    public void toggleDisplayTimeout(final boolean displayTimeoutOn) {
        ((MainActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!displayTimeoutOn) {
                    ((MainActivity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Toast.makeText(context, "Display Timeout abgeschaltet", Toast.LENGTH_LONG).show();
                } else {
                    ((MainActivity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Toast.makeText(context, "Display Timeout angeschaltet", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @JavascriptInterface
    public String getError() {
        // Always returns an empty string.
        return "";
    }
}
