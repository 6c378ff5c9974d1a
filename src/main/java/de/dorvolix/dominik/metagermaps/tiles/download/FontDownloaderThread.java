/*
 * Downloads the font zip archive over HTTP into the target file, then unpacks it into that file's
 * parent directory, reporting progress through the shared ProgressDialog. run calls download first
 * and calls extract only after a transfer that was not stopped; extract deletes the archive and
 * dismisses the dialog when it ends. A stop request from the UI thread clears the volatile
 * shouldRun flag, which both loops check between chunks or entries. After either phase, a stopped
 * run empties the whole parent directory so that no partial fonts remain.
 */
package de.dorvolix.dominik.metagermaps.tiles.download;

import android.app.ProgressDialog;
import android.content.Context;

import de.dorvolix.dominik.metagermaps.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Dieser Thread funktioniert ähnlich wie der {@link DownloadThread} nur das er für das Entpacken der Dateien zuständig ist.
 */
public class FontDownloaderThread extends Thread {

    private final File targetFile;
    private final URL downloadUrl;
    private final ProgressDialog dialog;
    /**
     * The constructor casts the given Context, so it must be a MainActivity or construction throws
     * a ClassCastException.
     */
    private final MainActivity context;
    private int downloadedFileSize = 0;
    /**
     * Starts at 1, and download overwrites it with the reported content length, which
     * HttpURLConnection gives as -1 when the server sends none.
     */
    private int completeFileSize = 1;
    private volatile boolean shouldRun = true;

    public FontDownloaderThread(URL downloadUrl, File targetFile, ProgressDialog dialog, Context context) {
        this.context = (MainActivity) context;
        this.downloadUrl = downloadUrl;
        this.targetFile = targetFile;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        boolean didDownloadSuccessfully = download();
        // Extraction only runs when download returned true, which requires that no stop was
        // requested; a failed or stopped download closes the dialog here.
        if (didDownloadSuccessfully) {
            extract();
        } else {
            dialog.dismiss();
        }
        if (!shouldRun) {
            // Deletes every file and folder beside the archive, which is the whole font directory,
            // including anything present before this run.
            File[] files = targetFile.getParentFile().listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    file.delete();
                }
            }
        }
    }

    private void extract() {
        File targetDir = targetFile.getParentFile();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(targetFile);

            // Progress switches from bytes to entries here. Each created folder or written file
            // adds one, while skipped entries add nothing, so the bar can end short of its
            // maximum.
            dialog.setMax(zipFile.size());
            dialog.setProgress(0);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                if (!shouldRun) {
                    // Returning here still runs the finally block, so the archive is deleted and
                    // the dialog dismissed before run clears the directory.
                    return;
                }
                ZipEntry entry = entries.nextElement();
                String entryDestination = targetDir + File.separator + entry.getName();

                // skip entries that would end up outside the font directory
                if (!new File(entryDestination).getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    new File(entryDestination).mkdirs();
                } else {
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = zipFile.getInputStream(entry);
                        outputStream = new FileOutputStream(entryDestination);
                        // Parent folders come only from directory entries that appear earlier in
                        // the archive. A file entry whose folder does not exist yet fails with an
                        // IOException, which ends the whole extraction.
                        IOUtils.copy(inputStream, outputStream);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }

                int value = dialog.getProgress() + 1;
                dialog.setProgress(value);
            }

            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(zipFile);
            // The archive is removed whether extraction succeeded, failed or was stopped.
            targetFile.delete();
            dialog.dismiss();
        }
    }

    private boolean download() {
        final int ONE_KB = 1024;

        // Any archive left over from an earlier attempt is replaced by a fresh empty file.
        if (targetFile.exists()) {
            targetFile.delete();
        }

        try {
            targetFile.createNewFile();

            HttpURLConnection httpURLConnection = (HttpURLConnection) downloadUrl.openConnection();
            completeFileSize = httpURLConnection.getContentLength();

            dialog.setMax(completeFileSize);

            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;

            try {
                // input stream to read file - with 8k buffer
                bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());

                // Output stream
                FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream, ONE_KB);

                byte data[] = new byte[ONE_KB];

                downloadedFileSize = 0;
                int count;
                // read returns -1 at end of stream, so a read of zero bytes keeps the loop going.
                while ((count = bufferedInputStream.read(data, 0, ONE_KB)) >= 0) {
                    if (!shouldRun) {
                        // Breaking leaves a partial file behind; download then returns false
                        // through shouldRun, so run skips extraction.
                        break;
                    }
                    downloadedFileSize += count;

                    // publishing the progress
                    dialog.setProgress(downloadedFileSize);

                    // writing data to file
                    bufferedOutputStream.write(data, 0, count);
                }
            } finally {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                Thread.sleep(500);
            }
            // True whenever no stop arrived. The loop also ends when the stream runs out, whether
            // or not the byte count reached the content length.
            return shouldRun;
        } catch (IOException | InterruptedException e) {
            System.err.println("Error while downloading font");
            System.err.println("File exists: " + targetFile.exists());
            System.err.println("File writable: " + targetFile.canWrite());
            // A failed transfer leaves no partial archive for a later attempt.
            if (targetFile.exists()) {
                targetFile.delete();
            }
        }
        return false;
    }

    public void stopRunning() {
        shouldRun = false;
    }
}
