/*
 * Downloads offline map areas over HTTP, unpacks their tar archives and installs each area as a
 * directory under offline_data; it also checks the installed areas for newer versions on the
 * server. run() chooses the path: with a download URL it calls startDownload, which fetches the
 * shared assets if they are missing, downloads and extracts the area into tmp, writes its
 * properties file and passes the new directory to the tile renderer manager. Without a URL it
 * compares local and remote last-modified values and then either posts an offer notification or
 * updates at once. The worker thread, the notification refresh thread and the broadcast receivers
 * all share downloaded, total, stage and shouldStop, so a stop request takes effect only at the
 * checks between steps and inside the read loop of download. finish() sets finished, which the
 * refresh thread and stopImmediately both poll.
 */
package de.dorvolix.dominik.metagermaps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
* This class is roughly organized as follows:
*   1) Constructors
*   2) Core Methods, Important
*   3) Download Notification Handling / Creation
*   4) Getter / Setter
*   5) Misc Download Methods
* */

class Downloader implements Runnable, NetworkStateReceiving {

    // 1: Constructors
    public Downloader(String zipFileUrl, String jsonData, Context context, MainActivity mainActivity) {
        // Constructor for installing one area: zipFileUrl is a path that is appended to downloadHost,
        // and jsonData is written unchanged as the area's properties file once extraction is done.
        this.zipFileUrl = zipFileUrl;
        this.context = context;
        this.jsonData = jsonData;
        this.mainActivity = mainActivity;

        downloaded = 0;
        total = 0;
        finished = false;
        error = "";
        shouldStop = false;
        con = null;
        stage = 0;
        // outputDir holds one subdirectory per installed area; tmpDir takes downloads and
        // extracted files and is deleted again by finish().
        this.outputDir = new File(context.getExternalFilesDir(null), "offline_data/");
        this.tmpDir = new File(context.getExternalFilesDir(null), "tmp");
        this.filesDir = context.getExternalFilesDir(null);
        this.downloadHost = "https://maps.metager.de";
    }

    /**
     * Constructor for update checks: zipFileUrl stays null, so run() takes the update branch,
     * where jsonData is never used.
     */
    public Downloader(Context context, MainActivity mainActivity) {
        this.context = context;
        this.mainActivity = mainActivity;
        this.jsonData = null;

        this.downloaded = 0;
        this.total = 0;
        this.finished = false;
        this.error = "";
        this.shouldStop = false;
        this.con = null;
        this.stage = 0;
        this.outputDir = new File(context.getExternalFilesDir(null), "offline_data/");
        this.tmpDir = new File(context.getExternalFilesDir(null), "tmp");
        this.downloadHost = "https://maps.metager.de";
        filesDir = context.getExternalFilesDir(null);

    }

    // 2: Core Methods
    /**
     * Compares the installed offline areas with the area properties from the server
     * Returns the installed areas that are out of date together with their remote properties
     * @return HashMap<String, JSONObject> - updateFiles: areaName (== install directory name), remote area properties
     */
    // TODO refactor
    private HashMap<String, JSONObject> checkForUpdates() {
        // Result maps the directory name of each outdated area to the properties the server
        // reports for it; an area is counted only when its local properties JSON has both
        // last-modified and original-bbox.
        HashMap<String, JSONObject> updateFiles = new HashMap<>();
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        for (File file : outputDir.listFiles()) {
            if (!file.isDirectory()) {
                continue;
            }
            String dirName = file.getName();
            JSONObject properties;
            try {
                String props = FileUtils.readFileToString(new File(file, "properties"));
                properties = new JSONObject(props);
            } catch (IOException | JSONException e) {
                // Only a missing properties file gets the area deleted; an unreadable or malformed
                // one makes the area be skipped and left in place.
                if (!new File(file, "properties").exists()) {
                    // Areas without a properties file are deleted
                    try {
                        // Once a directory is deleted the listing is stale, so the scan starts
                        // over; each restart removes one area without properties, so the recursion
                        // depth equals the number of such areas.
                        FileUtils.deleteDirectory(file);

                        // recursive call and abort this execution
                        return checkForUpdates();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // If the broken area cannot be deleted, the whole process exits with
                        // status -1.
                        System.exit(-1);
                    }
                }
                continue;
            }
            Long localLastModified = null;
            try {
                // An area without a numeric last-modified value is skipped rather than deleted.
                localLastModified = properties.getLong("last-modified");
            } catch (JSONException e) {
                continue;
            }
            // TODO check if offline database is corrupt

            JSONObject areaProperties;
            try {
                // The stored bounding box becomes path segments, e.g. original-bbox [5.8, 47.2,
                // 15.1, 55.1] gives /download/list-files/5.8/47.2/15.1/55.1.
                String url = downloadHost + "/download/list-files/" + properties.getJSONArray("original-bbox").join("/");
                areaProperties = new JSONObject(IOUtils.toString(new URL(url)));
                Long remoteLastModified = areaProperties.getLong("last-modified");
                // Only a strictly newer remote value marks an update; equal values and any network
                // or JSON failure leave the area out of the result.
                if (remoteLastModified > localLastModified) {
                    updateFiles.put(dirName, areaProperties);
                }
            } catch (IOException | JSONException e) {
                continue;
            }
        }
        return updateFiles;
    }

    /**
     * Key method for downloading and extracting new areas,
     * or checking the installed areas for updates if no area is given
     */
    @Override
    public void run() {

        // zipFileUrl is set only by the four-argument constructor, so this branch means a new area
        // is being installed.
        if (zipFileUrl != null) {
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            startDownload();
        } else {

            // The result is kept in the updates field because updateMapFiles reads it from there,
            // including when it is started later by the notification action.
            updates = checkForUpdates();
            boolean updatesAvailable = updates.keySet().size() > 0;
            boolean autoUpdate = Boolean.parseBoolean(mainActivity.getWebInterface().getProperty("auto-update"));
            // Example: auto-update "true" but on mobile data gives the notification; parseBoolean
            // yields false for a missing property, so the immediate update runs only with
            // auto-update "true" on Wi-Fi or Ethernet.
            if ((updatesAvailable && ! autoUpdate) || (updatesAvailable && ! isWireless())) {
                createUpdateNotification(updates);
            } else if (updatesAvailable && autoUpdate && isWireless()) {
                updateMapFiles();
            }
            // finished is set even while an offer notification is still pending; accepting it
            // later runs updateMapFiles on a separate thread.
            finish();
        }
    }

    /**
     * Both the refresh thread's loop and stopImmediately wait for finished, so every path has to
     * end here; startDownload calls it from its finally block.
     */
    private void finish() {
        try {
            FileUtils.deleteDirectory(tmpDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finished = true;
    }

    private void startDownload() {
        try {
            // The notification and its cancel action are set up before the first network step, so
            // progress and cancelling also cover the asset download.
            createDownloadNotification();

            // Each step is skipped once shouldStop is set, whether by the cancel action, loss of
            // network, lack of space or an HTTP error inside download; when validateStaticFiles
            // returns false it has already removed any partial assets.
            if (!shouldStop && !validateStaticFiles()) {
                downloadStaticFiles();
            }
            if (!shouldStop) {
                downloadData();
            }
            if (!shouldStop) {
                unzipData();
            }
            ArrayList<File> newAreas = new ArrayList<>();
            if (!shouldStop) {
                // Moving the first extracted area to the offline data directory
                for (File file : tmpDir.listFiles()) {
                    if (!file.isDirectory()) {
                        break;
                    }
                    File propertiesFile = new File(file, "properties");

                    if (!propertiesFile.exists()) {
                        propertiesFile.createNewFile();
                    }
                    // The properties content is replaced with jsonData; checkForUpdates later
                    // reads last-modified and original-bbox from it, so jsonData must carry both
                    // keys.
                    FileUtils.write(propertiesFile, jsonData);
                    // The path recorded here is where the directory will be after the move, and it
                    // is what the tile renderer manager receives.
                    newAreas.add(new File(outputDir, file.getName()));
                    if (!outputDir.exists()) {
                        outputDir.mkdirs();
                    }
                    FileUtils.moveDirectoryToDirectory(file, outputDir, true);
                    break;
                }
            }


            try {
                // The two-second pause delays finish(), so the refresh thread, which polls once
                // per second, gets about two more refreshes before it stops.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // On a stop, leftover .zip and .zip.download files are removed and no area is
            // registered; a directory that was already moved into outputDir stays there.
            if(shouldStop) {
                cleanUpFiles();
            } else {
                for (File file : newAreas) {
                    mainActivity.getTileRendererManager().addArea(file);
                }
            }
        } catch (IOException e) {
            // The message is shown to the user through getError; cleanUpFiles then runs before
            // finally calls finish().
            error = "Ein Fehler ist beim Download aufgetreten. Versuchen Sie es später erneut.";
            cleanUpFiles();
        } finally {
            finish();
        }
    }

    /**
     * This method removes the ".zip" and ".zip.download" files from the files directory
     */
    private void cleanUpFiles() {
        // Deleting abandoned files
        for (File file : filesDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Matches only entries directly inside filesDir whose names end in .zip or
                // .zip.download.
                return pathname.getName().endsWith(".zip") || pathname.getName().endsWith(".zip.download");
            }
        })) {
            file.delete();
        }
        outputDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".download");
            }
        });
    }

    /**
     * Posts a group summary notification, queues one task per outdated area and then blocks until
     * every task is done before it reloads the renderer's areas.
     */
    private void updateMapFiles() {
        if(updates == null || updates.size() == 0) {
            return;
        }

        // With a single-thread executor the areas update one after another, so the tasks never use
        // tmp or the downloaded and total fields at the same time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final NotificationManagerCompat notifyManager = NotificationManagerCompat.from(context);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentTitle("");
        notificationBuilder.setNumber(updates.size());
        notificationBuilder.setGroup("update");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        notificationBuilder.setGroupSummary(true);

        NotificationCompat.InboxStyle summaryStyle = (new NotificationCompat.InboxStyle())
                .setBigContentTitle("Update der Offlinekarten")
                .setSummaryText("Download läuft.");
        notificationBuilder.setStyle(summaryStyle);
        // counter gives each area's notification id 0..n-1 and the summary uses n, e.g. three
        // areas get ids 0, 1, 2 and the summary gets 3.
        int counter = 0;
        for (final Map.Entry<String, JSONObject> area : updates.entrySet()) {
            // Adding the area to summaryStyle
            summaryStyle.addLine(area.getKey());

            // Creating downloadTracker
            final NotificationCompat.Builder nB = new NotificationCompat.Builder(context);
            nB.setContentTitle("Update für " + area.getKey())
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setGroupSummary(false)
                    .setGroup("update")
                    .setProgress(100, 0, false)
                    .setOngoing(true);
            final int id = counter;
            notifyManager.notify(id, nB.build());
            try {
                // Only queues the task; any error while downloading or extracting is caught inside
                // that task.
                updateMapFile(area, executor, nB, notifyManager, id);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            counter++;
        }

        // The summary is posted after all tasks are queued, so the first task may already be
        // running.
        notifyManager.notify(updates.size(), notificationBuilder.build());

        // shutdown lets the queued tasks finish but takes no new ones; the loop checks once a
        // second until all of them have ended.
        executor.shutdown();
        try {
            while (!executor.isTerminated()) {
                executor.awaitTermination(1, TimeUnit.SECONDS);
            }
            // Removes the summary with the same id it was posted under and then makes the renderer
            // pick up the replaced directories.
            notifyManager.cancel(updates.size());
            mainActivity.getTileRendererManager().reloadAreas();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a task that downloads one area to tmp/<area>.tar, extracts it into tmp, writes
     * properties from the remote JSON and swaps the result in for the installed directory.
     */
    private void updateMapFile(final Map.Entry<String, JSONObject> area, ExecutorService executor, final NotificationCompat.Builder nB, final NotificationManagerCompat nM, final int id) throws IOException, JSONException {

        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // The bounding box comes from the remote properties gathered in
                    // checkForUpdates, not from the local file.
                    String bbox = area.getValue().getJSONArray("original-bbox").join("/");
                    final String downloadUrl = downloadHost + "/download/download-files/" + bbox;
                    // E.g. area key "berlin" gives tmp/berlin.tar inside the app's external files
                    // directory.
                    final File targetFile = new File(context.getExternalFilesDir(null), "tmp/" + area.getKey() + ".tar");
                    targetFile.getParentFile().mkdirs();
                    targetFile.createNewFile();
                    final URL url = new URL(downloadUrl);

                    // Download in a separate thread
                    Thread downloadThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                download((HttpURLConnection) url.openConnection(), targetFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // total starts at 1 so the percent computation below never divides by zero;
                    // download replaces it when the response has a Content-Length.
                    downloaded = 0;
                    total = 1;
                    downloadThread.start();
                    // Waits only while the thread is NEW; a thread that has already ended keeps
                    // no one waiting here.
                    while (downloadThread.getState() == Thread.State.NEW) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Show the download progress until the download has finished
                    while (downloadThread.isAlive() || ! targetFile.exists()) {
                        nB.setProgress(total * 2, downloaded, false);
                        Double percent = (double) downloaded / (total * 2.0) * 100;
                        nB.setContentText(Math.round(percent) + "% (Download)");
                        nM.notify(id, nB.build());
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt ends polling early, and extraction starts at once.
                            break;
                        }
                    }
                    // A stopped download left no archive to extract.
                    if (shouldStop) {
                        return;
                    }

                    // Two passes: the first only counts entries so the extraction progress has a
                    // known denominator.
                    int count = 0;
                    int unzipped = 0;
                    TarArchiveInputStream tarInput = new ArchiveStreamFactory().createArchiveInputStream("tar", new FileInputStream(targetFile));
                    while (tarInput.getNextEntry() != null) {
                        count++;
                    }
                    tarInput.close();
                    tarInput = new ArchiveStreamFactory().createArchiveInputStream("tar", new FileInputStream(targetFile));
                    TarArchiveEntry e;
                    File root = null;
                    while ((e = tarInput.getNextEntry()) != null) {
                        if(root == null) {
                            // The archive is expected to have one top-level directory; root is the
                            // first entry's name up to its first slash, e.g. "berlin/map.db" gives
                            // tmp/berlin.
                            root = resolveEntry(targetFile.getParentFile(), e.getName().substring(0, e.getName().indexOf("/")));
                        }
                        // resolveEntry throws IOException for a name that resolves outside tmp,
                        // which ends this area's task through the IOException handler.
                        File output = resolveEntry(targetFile.getParentFile(), e.getName());
                        if (e.isDirectory()) {
                            output.mkdirs();
                            unzipped++;
                            continue;
                        } else {
                            output.getParentFile().mkdirs();
                        }
                        OutputStream os = new FileOutputStream(output);

                        unzipped++;
                        IOUtils.copy(tarInput, os);
                        os.flush();
                        os.close();
                        // Second half of the bar: count plus extracted entries over count*2, e.g.
                        // 4 of 10 entries gives 14/20 = 70%.
                        nB.setProgress(count * 2, count + unzipped, false);
                        Double percent = (double) (count + unzipped) / (count * 2) * 100;
                        nB.setContentText(Math.round(Math.ceil(percent))+"% (Entpacke)");
                        nM.notify(id, nB.build());
                    }

                    // Create properties file
                    tarInput.close();
                    // Writing the remote properties into the new root means the next check
                    // compares against the new last-modified value.
                    File outputFile = new File(root, "properties");
                    FileUtils.write(outputFile, area.getValue().toString());

                    // Cuts the path at ".tar", e.g. tmp/berlin.tar becomes tmp/berlin, the name
                    // the installed directory must have; an archive whose top folder already has
                    // that name is there already.
                    File targetFolder = new File(targetFile.getAbsolutePath().substring(0, targetFile.getAbsolutePath().indexOf(".tar")));
                    if (!root.getCanonicalFile().equals(targetFolder.getCanonicalFile())) {
                        FileUtils.moveDirectory(root, targetFolder);
                    }
                    targetFile.delete();
                    File oldFolder = new File(outputDir, targetFolder.getName());
                    // The installed area is replaced only if a directory with the same name exists
                    // in outputDir; otherwise the extracted folder stays in tmp and the finally
                    // block deletes it.
                    if(oldFolder.exists() && oldFolder.isDirectory()) {
                        FileUtils.deleteDirectory(oldFolder);
                        FileUtils.moveDirectory(targetFolder, oldFolder);
                    }

                    nB.setContentText("Fertig.");


                    nM.notify(id, nB.build());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ArchiveException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // tmp is deleted after each area, whether or not it succeeded, so the next
                        // queued area starts with an empty tmp.
                        FileUtils.deleteDirectory(new File(context.getExternalFilesDir(null), "tmp"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        executor.execute(updateTask);
    }

    // 3: Download Notification Handling / Creation
    /**
     * Creates Download Notification and starts Notification Update Thread (notiThread)
     */
    private void createDownloadNotification() {
        // Creates the ongoing notification under id 1, whose text and bar come from
        // createStatusMessage and the downloaded and total fields.
        final NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentTitle("Lade Gebiet herunter")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setOngoing(true);

        // Run update Notification thread
        notiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(! isFinished()) {
                    notificationBuilder.setContentText(createStatusMessage());
                    notificationBuilder.setProgress(getTotalSize(), getDownloadedSize(), false);
                    nM.notify(1, notificationBuilder.build());
                    try {
                        Thread.sleep(1000);
                    } catch(InterruptedException e) {
                        break;
                    }
                    // Thread.interrupted also clears the flag; an interrupt during sleep already
                    // left the loop through the catch.
                    if(Thread.interrupted()) {
                        break;
                    } else if (shouldStop) {
                        break;
                    }
                }
                nM.cancel(1);
            }
        });

        // The cancel button sends a "Downloader.STOP" broadcast, which reaches
        // downloadStopReceiver only while it is registered on this context.
        Intent stopDownload = new Intent();
        stopDownload.setAction("Downloader.STOP");

        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, stopDownload, PendingIntent.FLAG_IMMUTABLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("Downloader.STOP");
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(downloadStopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(downloadStopReceiver, filter);
        // The flag tells stopImmediately that the receiver needs unregistering.
        downloadStopReceiverRegistered = true;

        notificationBuilder.addAction(R.drawable.ic_cancel_action, "Download abbrechen", pIntent);

        // The thread starts only after the action is added, since it builds the notification from
        // this same builder.
        notiThread.start();
    }

    private Thread notiThread;
    final private static String ACTION_STOP = "Stop Service";
    private boolean downloadStopReceiverRegistered;
    /**
     * Sets shouldStop with the user message and interrupts notiThread so the notification goes
     * away at once instead of after its one-second sleep.
     */
    final BroadcastReceiver downloadStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldStop(true, "Download abgebrochen!");
            if (notiThread != null) {
                notiThread.interrupt();
            }
        }
    };

    /**
     * Creates the download available notification for available updates
     * @param updates
     */
    private void createUpdateNotification(HashMap<String, JSONObject> updates) {
        // Adds up the "size" value of each outdated area; an area without one is left out of the
        // sum.
        long size = 0;
        String unit = "Byte";
        for (JSONObject json : updates.values()) {
            try {
                size += json.getLong("size");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each step uses integer division, e.g. 5,000,000 bytes gives 4882 KB and then 4 MB; the
        // tests are strictly greater, so exactly 1024 bytes shows as "1024 Byte".
        if(size > 1024) {
            size = size / 1024;
            unit = "KB";
            if (size > 1024) {
                size = size / 1024;
                unit = "MB";
                if (size > 1024) {
                    size = size / 1024;
                    unit = "GB";
                }
            }
        }
        NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle("Update für Offline Karten steht bereit.")
                .setContentText("Für das Update werden "+size+" "+unit+" heruntergeladen.")
                .setSmallIcon(R.drawable.ic_notification_icon);

        // The "Update starten" action sends "Updater.START", which updateMapFilesReceiver handles
        // by running updateMapFiles.
        Intent startUpdate = new Intent();
        startUpdate.setAction("Updater.START");

        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, startUpdate, PendingIntent.FLAG_IMMUTABLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("Updater.START");

        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(updateMapFilesReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(updateMapFilesReceiver, filter);
        updateMapFilesReceiverRegistered = true;
        notificationBuilder.addAction(R.drawable.ic_cancel_action, "Update starten", pIntent);

        // Id 2 is the one the receiver and stopImmediately cancel.
        nM.notify(2, notificationBuilder.build());
    }

    private SimpleDateFormat lastModifiedFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private boolean updateMapFilesReceiverRegistered = false;
    final BroadcastReceiver updateMapFilesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the offer notification and runs updateMapFiles on a new thread, because
            // onReceive runs on the main thread and updateMapFiles blocks until every area is
            // done.
            NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nM.cancel(2);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateMapFiles();
                }
            }).start();
        }
    };

    // 4 Getter / Setter

    public int getDownloadedSize() {
        // In download stages this counts bytes; in extraction stages it counts archive entries.
        return downloaded;
    }

    /**
     * Bytes from Content-Length while downloading and the entry count while extracting; 0 until it
     * is known.
     */
    public int getTotalSize() {
        return total;
    }

    /**
     * Set only by finish(); the refresh thread and stopImmediately wait on it.
     */
    public boolean isFinished() {
        return finished;
    }

    public String getError() {
        return error;
    }

    /**
     * Stages 1 and 3 are downloads and 2 and 4 are extractions, e.g. stage 3 with 250 of 1000
     * bytes gives "25% - Download 3/4"; the percent stays 0 while total is 0.
     */
    public  String createStatusMessage() {
        String message;
        if(stage == 0 ) {
            message = "Nothing to do";
        } else if(stage == 1 || stage == 2 || stage == 3 || stage == 4) {
            int percent = 0;
            if(total > 0) {
                percent = Math.round(((float) downloaded / total) * 100);
            }
            if(stage == 2 || stage == 4) {
                message = percent + "% - Entpacke " + stage + "/" + getMaxStage();
            } else {
                message = percent + "% - Download " + stage + "/" + getMaxStage();
            }
        } else {
            // Any stage value outside 0 to 4 falls through to this fixed text.
            message = "Entpacke Dateien";
        }
        return message;
    }

    /**
     * True only when the active network is connected or connecting and is Wi-Fi or Ethernet; no
     * active network gives false.
     */
    public boolean isWireless() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting() && (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    // TODO: Combine getMaxStage and increase Stage with Constructor (Increase in download methods
    private int maxStage = 4;
    public int getStage() {
        return stage;
    }

    /**
     * Matches the four stage values set by the download and extraction methods; stages 1 and 2 run
     * only when assets are missing, so with valid assets the text jumps to 3/4.
     */
    public int getMaxStage() {
        return maxStage;
    }


    // 5: Misc Download Methods
    /* Removes old map files and map rendering (offline) database */
    private void removeDownloadedFiles() throws IOException {
        // Delete legacy tiles folder
        File oldOfflineTiles = new File(filesDir, "offline_tiles");
        // Each legacy directory is removed only if it exists, so repeated calls do nothing
        // further.
        if(oldOfflineTiles.exists()) {
            FileUtils.deleteDirectory(oldOfflineTiles);
        }
        // Delete legacy map files
        File oldMapFiles = new File(filesDir, "map_files");
        if(oldMapFiles.exists()) {
            FileUtils.deleteDirectory(oldMapFiles);
        }
    }

    /**
     * Counts the ".map" files in the map files directory
     */
    private int countMapFiles() {
        // Counts only entries directly in map_files whose names end in ".map".
        File mapFileDir = new File(filesDir, "map_files");
        File[] mapFiles = mapFileDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".map");
            }
        });
        return mapFiles.length;
    }

    /**
     * Checks if critical files are missing. If so, deletes the remaining ones.
     * @return false if necessarry files are found to be corrupt or missing.
     * @throws IOException
     */
    private boolean validateStaticFiles() throws IOException {
        // Assets count as present only if metager.xml exists and assets is a directory; their
        // contents are not checked.
        File metaGerMap = new File(filesDir, "metager.xml");
        File assetFolder = new File(filesDir, "assets");
        // A plain file named assets is removed first so it cannot pass for the directory.
        if(assetFolder.exists() && !assetFolder.isDirectory()) {
            assetFolder.delete();
        }
        boolean valid;
        if(metaGerMap.exists() && assetFolder.exists()) {
            valid = true;
        } else {
            // If only one of the two is there, it is deleted too, so downloadStaticFiles starts
            // from a clean state.
            if (metaGerMap.exists()) {
                metaGerMap.delete();
            }
            if(assetFolder.exists()) {
                FileUtils.deleteDirectory(assetFolder);
            }
            valid = false;
        }

        return valid;
    }

    private void downloadStaticFiles() throws IOException {
            // Stage 1 downloads the asset archive into filesDir/assets.tar; download sets total
            // from Content-Length.
            downloaded = 0;
            total = 0;
            stage = 1;
            final URL url = new URL(downloadHost + "/download/download-assets");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            final File target = new File(filesDir, "assets.tar");
            download(con, target);
            con.disconnect();
            if (shouldStop) {
                return;
            }

            // Extract asset archive
            downloaded = 0;
            total = 0;
            stage = 2;
            try {
                total = 0;
                TarArchiveInputStream tarInput = new ArchiveStreamFactory().createArchiveInputStream("tar", new FileInputStream(target));
                while (tarInput.getNextEntry() != null) {
                    total++;
                }
                tarInput.close();

                tarInput = new ArchiveStreamFactory().createArchiveInputStream("tar", new FileInputStream(target));
                TarArchiveEntry e;
                while ((e = tarInput.getNextEntry()) != null) {
                    // Entries are resolved against filesDir, so the archive is expected to create
                    // metager.xml and the assets directory at the top level.
                    File output = resolveEntry(filesDir, e.getName());
                    if (e.isDirectory()) {
                        output.mkdirs();
                        downloaded++;
                        continue;
                    } else {
                        output.getParentFile().mkdirs();
                    }
                    OutputStream os = new FileOutputStream(output);

                    downloaded++;
                    IOUtils.copy(tarInput, os);
                    os.flush();
                    os.close();
                }
                tarInput.close();
            } catch (ArchiveException e) {
                e.printStackTrace();
            }
            target.delete();
            return;
    }

    /**
     * Stage 3 downloads the area archive to tmp/offline-data.tar, the file unzipData reads next.
     */
    private void downloadData() throws IOException {
        downloaded = 0;
        total = 0;
        stage = 3;
        if (!shouldStop) {
            final URL url = new URL(downloadHost + zipFileUrl);
            zipFile = new File(tmpDir, "offline-data.tar");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            try {
                // A missing or non-numeric Content-Length sets shouldStop with a message; download
                // is still called and stops within its first chunk.
                total = Integer.parseInt(con.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                shouldStop(true, "Beim Download ist ein Fehler aufgetreten. Bitte versuchen Sie es erneut.");
            }
            download(con, zipFile);
            con.disconnect();
        }
    }

    /**
     * Unzips file in zipFile to tmpDir
     */
    private void unzipData() throws IOException {
        // Stage 4 extracts the area archive into tmpDir using the same count-then-extract passes
        // as the assets.
        downloaded = 0;
        total = 0;
        stage = 4;

        // Counting entries
        try {
            total = 0;
            TarArchiveInputStream tarInput = new ArchiveStreamFactory().createArchiveInputStream("tar", new FileInputStream(zipFile));
            while (tarInput.getNextEntry() != null) {
                total++;
            }
            tarInput.close();

            tarInput = new ArchiveStreamFactory().createArchiveInputStream("tar", new FileInputStream(zipFile));
            TarArchiveEntry e;
            while ((e = tarInput.getNextEntry()) != null) {
                File output = resolveEntry(tmpDir, e.getName());
                if (e.isDirectory()) {
                    output.mkdirs();
                    downloaded++;
                    continue;
                } else {
                    output.getParentFile().mkdirs();
                }
                OutputStream os = new FileOutputStream(output);

                downloaded++;
                IOUtils.copy(tarInput, os);
                os.flush();
                os.close();
            }
            tarInput.close();
        } catch (ArchiveException e) {
            e.printStackTrace();
        }
        // The archive is deleted afterwards, so startDownload finds only the extracted entries in
        // tmpDir.
        zipFile.delete();
    }

    /**
     * Resolves an archive entry name against the given directory and makes sure it stays inside it
     */
    private static File resolveEntry(File baseDir, String entryName) throws IOException {
        // Compares canonical paths, so ".." segments are resolved before the check, e.g. base
        // /x/tmp and entry "../a" give /x/a, which fails; checking against basePath plus the
        // separator keeps /x/tmp2 from matching /x/tmp.
        File output = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String outputPath = output.getCanonicalPath();
        if (!outputPath.equals(basePath) && !outputPath.startsWith(basePath + File.separator)) {
            throw new IOException("Archive entry outside of target directory: " + entryName);
        }
        return output;
    }

    /**
     * Streams the body into a sibling file with a ".download" suffix and, once the read loop ends
     * without a stop, renames it onto target; a stopped download's partial file is deleted.
     */
    private void download(HttpURLConnection con, File target) throws IOException {
        isWireless();
        con.connect();
        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
            //Checking if there is enough space left on the device
            String contentLength = con.getHeaderField("Content-Length");
            // With a Content-Length, total becomes the byte count and the free space on the
            // target's partition is checked; without one, total keeps its earlier value and no
            // space check runs.
            if (contentLength != null) {
                total = Integer.parseInt(contentLength);
                if(target.getParentFile().getUsableSpace() < Long.parseLong(contentLength)) {
                    shouldStop(true, "Leider ist nicht genügend Speicherplatz auf Ihrem Gerät vorhanden.");
                    con.disconnect();
                    return;
                }
            }

            File downloadFile = new File(target.getAbsoluteFile() + ".download");
            FileOutputStream os = new FileOutputStream(downloadFile);
            InputStream is = con.getInputStream();

            // shouldStop is checked after each 512-byte chunk is written, so a stop takes effect
            // within one chunk.
            byte[] buffer = new byte[512];
            int l = 0;
            while ((l = is.read(buffer)) != -1) {
                os.write(buffer, 0, l);
                downloaded += l;
                if (shouldStop) {
                    System.out.println("Stopping download");
                    break;
                }
            }
            os.flush();
            os.close();
            is.close();
            if (shouldStop) {
                downloadFile.delete();
                return;
            }
            // Any existing target is removed first so the rename does not collide with it.
            if(target.exists()) {
                target.delete();
            }
            downloadFile.renameTo(target);
        } else {
            // Any status other than 200 sets the stop flag together with a user message.
            shouldStop(true, "Die Datei konnte nicht heruntergeladen werden. Versuchen Sie es später erneut.");
        }
    }

    /**
     * Sets error before the flag, so a reader that sees shouldStop also finds the message.
     */
    public void shouldStop(boolean stop, String errorMessage) {
        this.error = errorMessage;
        this.shouldStop = stop;
    }

    public void shouldStop(boolean stop) {
        this.shouldStop = stop;
    }

    /**
     * Cancels the run, unregisters whichever receivers were registered and removes the offer
     * notification, then blocks in 10 ms steps until finish() has run, so run must be running or
     * already done on another thread.
     */
    public void stopImmediately() {
        this.shouldStop(true, "");
        if(this.updateMapFilesReceiverRegistered) {
            context.unregisterReceiver(this.updateMapFilesReceiver);
        }
        if(this.downloadStopReceiverRegistered) {
            context.unregisterReceiver(this.downloadStopReceiver);
        }
        NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nM.cancel(2);
        if(this.con != null) {
            this.con.disconnect();
        }
        // Waiting until finished
        while(!isFinished()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback from NetworkStateReceiving; the running step notices the flag at its next check.
     */
    @Override
    public void networkDisabled() {
        shouldStop(true, "Sie haben Ihre Netzwerkverbindung verloren. Der Download wurde deshalb abgebrochen!");
    }

    /**
     * Root of the app's external files directory; assets and metager.xml live here.
     */
    private File filesDir;
    private File zipFile;
    private File outputDir;
    private File tmpDir;

    private volatile boolean finished;

    private String downloadHost;
    private String zipFileUrl = null;
    private String error;
    private final String jsonData;
    /**
     * Written by the worker and download threads and read by the refresh thread and the per-area
     * progress loops.
     */
    private int downloaded;
    private int total;
    private MainActivity mainActivity;
    /**
     * Areas found by checkForUpdates, read by updateMapFiles both at once and from the
     * notification action.
     */
    private HashMap<String, JSONObject> updates;
    /**
     * Set by the cancel receiver, networkDisabled, stopImmediately and download failures; polled
     * between steps and in download's read loop.
     */
    private volatile boolean shouldStop;
    private HttpURLConnection con;
    final private Context context;
    /**
     * 0 until the first step runs, then 1 to 4 as set by the download and extraction methods.
     */
    private int stage;
}
