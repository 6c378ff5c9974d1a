package de.dorvolix.dominik.metagermaps.tiles.download;

import android.content.Context;

import de.dorvolix.dominik.metagermaps.tiles.BoundingBox;
import de.dorvolix.dominik.metagermaps.util.androidUtil.ConnectivityUtil;
import de.dorvolix.dominik.metagermaps.util.androidUtil.PropertyLoader;
import de.dorvolix.dominik.metagermaps.util.androidUtil.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

/**
 * Stellt die Verbindung zum Tight Server her und nimmt die Daten entgegen.
 * Zuständig für die Überwachung des Threads, der die Daten entgegennimmt.
 */
public class DownloadManager implements ProgressListener, SuccessListener, FailureListener {
    /**
     * Vector because the UI thread reads and adds while a download thread removes itself through
     * reportSuccess. Only the first entry is ever queried or cancelled, and a finished thread
     * leaves the list.
     */
    private List<DownloadThread> downloadThreads = new Vector<>();
    private Context context;

    public DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Stops every thread without deleting its file. The download loop never reads the stop flags,
     * so each thread still runs to the end of its stream.
     */
    public void destroy(){
        for (DownloadThread thread : downloadThreads) {
            thread.stopDownload();
        }
    }

    /**
     * Returns the expected download size of a map that contains the given bounds in bytes.
     * Returns -1 when internet is not available.
     * @param minLon Most western point
     * @param minLat Most southern point
     * @param maxLon Most eastern point
     * @param maxLat Most northern point
     * @return the map download size or -1 when internet is not available.
     */
    public long getExpectedDownloadSize(double minLon, double minLat, double maxLon, double maxLat) {
        // Checked before any server request so the caller gets -1 instead of waiting on a
        // connection attempt.
        if (!ConnectivityUtil.internetIsAvailable(context)) {
            return -1;
        }

        BoundingBox boundingBox = BoundingBox.fromLonLat(minLon, minLat, maxLon, maxLat);
        try {
            return getTotalTileSize(boundingBox);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Also reached when the size request fails with an IOException, so -1 does not prove the
        // device is offline.
        return -1;
    }

    /**
     * Starts the download of all tiles that are contained inside the given bounds.
     *
     * @param minLon       Most western point
     * @param minLat       Most southern point
     * @param maxLon       Most eastern point
     * @param maxLat       Most northern point
     * @param mapExtractName Filename of the map extract
     * @return the success status, true if all works as expected, false if internet is not available
     */
    public boolean downloadTilesInLonLatBounds(double minLon, double minLat, double maxLon, double maxLat, String mapExtractName) {
        // No thread is created and no file is touched when offline.
        if (!ConnectivityUtil.internetIsAvailable(context)) {
            return false;
        }

        BoundingBox boundingBox = BoundingBox.fromLonLat(minLon, minLat, maxLon, maxLat);
        try {
            // Arguments are evaluated left to right: URL, creating the file, then the amount and
            // size requests. Any exception in between returns false before a thread is added,
            // though the file may already exist.
            addDownload(getDownloadUrl(boundingBox), StorageUtil.getMapExtractFileOrCreate(mapExtractName, context), getTotalTileAmount(boundingBox), getTotalTileSize(boundingBox));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Path order is minLon, maxLon, minLat, maxLat, which differs from the parameter order. For
     * example, lon 6..7 and lat 50..51 give "/extract/6.0/7.0/50.0/51.0", because doubles are
     * concatenated with their Java string form.
     */
    private URL getDownloadUrl(BoundingBox boundingBox) throws IOException {
        String tightServerUrl = PropertyLoader.getProperty("tile_extractor_url", context);

        return new URL(tightServerUrl + "/extract/" + boundingBox.getMinLon() + "/" + boundingBox.getMaxLon() + "/" + boundingBox.getMinLat() + "/" + boundingBox.getMaxLat());
    }

    /**
     * Reads the first whitespace-separated long from the response body. An empty or non-numeric
     * body throws a Scanner exception, which is not an IOException.
     */
    private long getTotalTileAmount(BoundingBox boundingBox) throws IOException{
        String tightServerUrl = PropertyLoader.getProperty("tile_extractor_url", context);

        URL url = new URL(tightServerUrl + "/extract-amount/" + boundingBox.getMinLon() + "/" + boundingBox.getMaxLon() + "/" + boundingBox.getMinLat() + "/" + boundingBox.getMaxLat());

        try (Scanner s = new Scanner(url.openStream())) {
            return s.nextLong();
        }
    }

    private long getTotalTileSize(BoundingBox boundingBox) throws IOException{
        String tightServerUrl = PropertyLoader.getProperty("tile_extractor_url", context);

        URL url = new URL(tightServerUrl + "/extract-size/" + boundingBox.getMinLon() + "/" + boundingBox.getMaxLon() + "/" + boundingBox.getMinLat() + "/" + boundingBox.getMaxLat());

        try (Scanner s = new Scanner(url.openStream())) {
            return s.nextLong();
        }
    }

    /**
     * The manager passes itself as the progress, success and failure listener.
     */
    private void addDownload(URL downloadUrl, File downloadFile, long totalTileAmount, long totalTileSize) {
        DownloadThread downloadThread = new DownloadThread(downloadUrl, downloadFile, this, this, this, totalTileAmount, totalTileSize);
        downloadThreads.add(downloadThread);
        downloadThread.start();
    }

    /**
     * Cancelling deletes the map file, either immediately if the thread has finished or when it
     * completes.
     */
    public void cancelDownload() {
        if (downloadThreads.size() > 0) {
            downloadThreads.get(0).cancelDownload();
        }
    }

    // ---------- PROGRESS UTIL FUNCTIONS ---------- \\

    /**
     * Returns a value between 0 and one which displays the progress of the current map download.
     * if there is currently no download in progress, 1 is returned.
     * @return value between 0 and 1 that states the download progress
     */
    public double getDownloadPercentage() {
        // An empty list reads as complete, which is why 1 is returned.
        if (downloadThreads.size() > 0) {
            return downloadThreads.get(0).getDownloadPercentage();
        } else {
            return 1;
        }
    }

    public String getDownloadStatusMessage() {
        if (downloadThreads.size() > 0) {
            return downloadThreads.get(0).getDownloadStatusMessage();
        } else {
            return "No download active.";
        }
    }

    public boolean isDownloadFinished() {
        if (downloadThreads.size() > 0) {
            return downloadThreads.get(0).isDownloadFinished();
        } else {
            return true;
        }
    }

    /**
     * Stage counts tiles, not bytes; the maximum is the tile amount the server reported before the
     * download began.
     */
    public long getStage() {
        if (downloadThreads.size() > 0) {
            return downloadThreads.get(0).getStage();
        } else {
            return 0;
        }
    }

    public long getMaxStage() {
        if (downloadThreads.size() > 0) {
            return downloadThreads.get(0).getMaxStage();
        } else {
            return 0;
        }
    }

    // ---------- THREAD LISTENERS ---------- \\

    @Override
    public void reportProgress(DownloadThread caller) {
    }

    /**
     * The thread calls this at the end of run on the failure path as well, so after a failed
     * download the list is empty and isDownloadFinished reports true.
     */
    @Override
    public void reportSuccess(DownloadThread caller) {
        downloadThreads.remove(caller);
    }

    @Override
    public void reportFailure(DownloadThread caller) {
    }

}
