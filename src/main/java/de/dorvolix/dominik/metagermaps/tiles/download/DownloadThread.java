/*
 * Streams a zip archive of map tiles from the given URL into an MBTiles database file through
 * MBTilesConnector, on its own thread. Each non-directory entry becomes a Tile whose zoom, column
 * and row come from the entry path. Tiles are buffered and written in batches of about three
 * megabytes, with a final write for the remainder. Counters updated while streaming feed the
 * progress getters, and each tile triggers the progress listener. Stop and cancel requests from
 * other threads go through the synchronized finish method, which shares three volatile flags with
 * the completion path to decide whether the database file is deleted.
 */
package de.dorvolix.dominik.metagermaps.tiles.download;

import android.util.Log;

import de.dorvolix.dominik.metagermaps.tiles.Tile;
import de.dorvolix.dominik.metagermaps.tiles.database.MBTilesConnector;
import de.dorvolix.dominik.metagermaps.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Lauft im Hintergrund um die Daten von einem Tight Server in eine Datei zu speichern
 */
public class DownloadThread extends Thread {

    private URL url;
    private File databaseFile;
    private ProgressListener progressListener;
    private SuccessListener successListener;
    private FailureListener failureListener;

    private long downloadedTileAmount = 0;
    private long downloadedTileSize = 0;
    /**
     * Totals supplied by the creator; the progress getters relate the running counters to these
     * values.
     */
    private long totalTileAmount;
    private long totalTileSize;

    /**
     * Set only by a successful finish, and read by the manager and by later cancel requests.
     */
    private volatile boolean downloadFinished = false;
    /**
     * These two record a stop or cancel that arrived before completion, so the completion path can
     * act on it.
     */
    private volatile boolean downloadWasStopped = false;
    private volatile boolean downloadHasToBeDeleted = false;

    public DownloadThread(URL url, File databaseFile, ProgressListener progressListener, SuccessListener successListener, FailureListener failureListener, long totalTileAmount, long totalTileSize) {
        this.url = url;
        this.databaseFile = databaseFile;
        this.progressListener = progressListener;
        this.successListener = successListener;
        this.failureListener = failureListener;
        this.totalTileAmount = totalTileAmount;
        this.totalTileSize = totalTileSize;
    }

    @Override
    public void run() {
        Log.v(getClass().getName(), "Starting map download from: " + url);
        MBTilesConnector mbTilesConnector = new MBTilesConnector(databaseFile);
        try {
            ArrayList<Tile> tiles = new ArrayList<>();
            InputStream inputStream = url.openStream();
            ZipInputStream zipStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            long currentBatchSize = 0;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Entry paths are read as zoom/column/row.ext, with the row cut at the first
                    // dot. For example, 14/8529/5612.png gives zoom 14, column 8529 and row 5612.
                    // Paths with fewer parts or non-numeric parts throw unchecked exceptions,
                    // which the IOException handler does not catch.
                    String[] parameters = entry.getName().split("/");
                    Tile tile = new Tile();
                    tile.zoom_level = Integer.parseInt(parameters[0]);
                    tile.tile_column = Integer.parseInt(parameters[1]);
                    tile.tile_row = Integer.parseInt(parameters[2].substring(0, parameters[2].indexOf(".")));
                    // Reads only the current entry's bytes, because ZipInputStream reports end of
                    // stream at each entry boundary.
                    tile.tile_data = IOUtils.toByteArray(zipStream);
                    tiles.add(tile);

                    // update counts
                    currentBatchSize += tile.tile_data.length;
                    downloadedTileAmount += 1;
                    downloadedTileSize += tile.tile_data.length;

                    // report progress to listener
                    progressListener.reportProgress(this);

                    // write batch when its size is big enough
                    final long maxBatchSize = 3000000;
                    // Flushing once the buffered bytes pass 3,000,000 bounds memory use. Resetting
                    // the counter and the list means no tile is written twice.
                    if (currentBatchSize > maxBatchSize) {
                        mbTilesConnector.writeTiles(tiles);

                        currentBatchSize = 0;
                        tiles = new ArrayList<>();
                    }
                }
            }
            // Writes whatever stayed below the batch threshold; this can be an empty list.
            mbTilesConnector.writeTiles(tiles);
            zipStream.close();
            mbTilesConnector.closeConnection();
            // Marks completion and applies any cancel that arrived while streaming.
            finish(true, false);
        } catch (IOException e) {
            e.printStackTrace();
            mbTilesConnector.closeConnection();
            failureListener.reportFailure(this);
        }
        // Reached after both the normal path and the IOException path, so the manager drops this
        // thread from its list either way.
        successListener.reportSuccess(this);
        Log.v(getClass().getName(), "Finished map download from: " + url);
    }

    private boolean destroyDownload() {
        return databaseFile.delete();
    }

    void stopDownload() {
        finish(false, false);
    }

    void cancelDownload() {
        finish(false, true);
    }

    /**
     * Synchronized so that a stop or cancel cannot interleave with completion. A cancel after
     * completion deletes the file at once. A stop or cancel before completion only sets the flags,
     * and the later successful finish deletes the file if a cancel was recorded. A plain stop
     * after completion only sets downloadWasStopped.
     */
    private synchronized void finish(boolean wasSuccessful, boolean deleteFile){
        if (wasSuccessful) {
            if (downloadWasStopped && downloadHasToBeDeleted) {
                destroyDownload();
            }
            downloadFinished = true;
        } else {
            if (downloadFinished && deleteFile) {
                destroyDownload();
            } else {
                downloadWasStopped = true;
                downloadHasToBeDeleted = deleteFile;
            }
        }
    }

    // ---------- PROGRESS UTIL FUNCTIONS ---------- \\

    /**
     * Returns a value between 0 and one which displays the progress of the current map download.
     * @return value between 0 and 1 that states the download progress
     */
    double getDownloadPercentage() {
        return Util.divideLongsWithDoubleResult(downloadedTileSize, totalTileSize);
    }

    String getDownloadStatusMessage() {
        return  "Tile amount percentage: " + Util.divideLongsWithDoubleResult(downloadedTileAmount, totalTileAmount) + ", Tile size percentage: " + Util.divideLongsWithDoubleResult(downloadedTileSize, totalTileSize);
    }

    boolean isDownloadFinished() {
        return downloadFinished;
    }

    long getStage() {
        return downloadedTileAmount;
    }

    long getMaxStage() {
        return totalTileAmount;
    }
}
