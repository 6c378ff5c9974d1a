/*
 * Checks for, offers and starts the download of the label fonts into the app's font directory. The
 * constructor resolves that directory once. alreadyDownloaded treats the fonts as installed only
 * when all three font folders exist, and otherwise removes any partial set. downloadFonts asks the
 * user through a dialog; confirming calls startDownload, which builds a progress dialog and hands
 * the archive URL, target zip path and dialog to a FontDownloaderThread that performs the transfer
 * and the extraction.
 */
package de.dorvolix.dominik.metagermaps.tiles.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.dorvolix.dominik.metagermaps.R;
import de.dorvolix.dominik.metagermaps.util.androidUtil.PropertyLoader;
import de.dorvolix.dominik.metagermaps.util.androidUtil.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Verwaltet den Prozess, der kümmert sich um die Installation der benötigten Fonts für Labels auf der Karte
 */
public class FontDownloader {
    /**
     * Stays null if the storage lookup throws, in which case alreadyDownloaded reports false.
     */
    private File fontDir = null;
    private ProgressDialog dialog;

    public FontDownloader(Context context) {
        try {
            fontDir = StorageUtil.getFontDownloadDir(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean alreadyDownloaded() throws IOException {
        if (fontDir == null) {
            return false;
        }

        File boldDir = new File(fontDir, "Noto Sans Bold");
        File italicDir = new File(fontDir, "Noto Sans Italic");
        File regularDir = new File(fontDir, "Noto Sans Regular");

        if (boldDir.exists() && italicDir.exists() && regularDir.exists()) {
            return true;
        }

        // Removing whichever folders exist clears a partial install, so the next download starts
        // from an empty set.
        if (boldDir.exists()) {
            FileUtils.deleteDirectory(boldDir);
        }

        if (italicDir.exists()) {
            FileUtils.deleteDirectory(italicDir);
        }

        if (regularDir.exists()) {
            FileUtils.deleteDirectory(regularDir);
        }

        return false;
    }

    public boolean downloadFonts(final Context context) {
        // Asks for font download if wanted
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.ask_font_download)
                .setTitle(R.string.ask_font_download_title);
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startDownload(context);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();

        // The dialog does not block, so this returns false before the user decides; the download
        // starts later from the positive button.
        return false;
    }

    public void startDownload(Context context) {
        File saveFile = new File(fontDir, "download.zip");
        final FontDownloaderThread downloadThread;
        try {
            String fontDownloadUrl = PropertyLoader.getProperty("font_download_link", context);
            URL downloadUrl = new URL(fontDownloadUrl);
            ProgressDialog dialog = new ProgressDialog(context);
            downloadThread = new FontDownloaderThread(downloadUrl, saveFile, dialog, context);

            dialog.setTitle(R.string.font_download_progress_message);
            dialog.setMax(100);
            dialog.setProgress(0);
            // Back press and outside taps cannot close the dialog. The only way out is the
            // negative button, which asks the thread to stop rather than ending it immediately.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadThread.stopRunning();
                }
            });
            dialog.show();

            // Started after the dialog is shown, because the thread updates and finally dismisses
            // that dialog.
            downloadThread.start();
        } catch (IOException e) {
            e.printStackTrace();
            finishDownload(context);
        }
    }

    public void finishDownload(Context context) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
